/*
 * Checks RoleData's round trip through toBytes and fromBytes and its removal rules, building each
 * scene by hand through its public fields and add methods and comparing the arrays the getters
 * return.
 */
package avg;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class RoleDataTest {

    @Test
    public void toBytesAndFromBytesCarryTheWholeScene() {
        RoleData scene = new RoleData();
        scene.id = 2;
        scene.linked = true;
        scene.stage = 1;
        scene.addRole(7);
        scene.addRole(3);
        scene.addTopic(7, 5);
        scene.addTopic(3, 9);
        scene.addTopic(7, 4);
        // The copy already holds role 99, so the test shows fromBytes replaces the role list
        // instead of merging into it: 99 must be gone afterwards.
        RoleData copy = new RoleData();
        copy.addRole(99);
        copy.fromBytes(scene.toBytes());
        assertEquals(2, copy.id);
        assertTrue(copy.linked);
        assertEquals(1, copy.stage);
        assertArrayEquals(new int[]{7, 3}, copy.getRoles());
        assertArrayEquals(new int[]{5, 4}, copy.getTopics(7));
        assertArrayEquals(new int[]{9}, copy.getTopics(3));
    }

    @Test
    public void removalDropsOnlyTheNamedRoleOrTopic() {
        RoleData scene = new RoleData();
        scene.addRole(1);
        scene.addRole(2);
        scene.addTopic(1, 5);
        scene.addTopic(1, 6);
        scene.addTopic(2, 5);
        // Removing role 1 leaves its topics in place: getTopics(1) still gives {6} once topic 5 is
        // dropped, and the unknown role 3 gives an empty array, not null.
        scene.removeRole(1);
        scene.removeTopic(1, 5);
        assertArrayEquals(new int[]{2}, scene.getRoles());
        assertArrayEquals(new int[]{6}, scene.getTopics(1));
        assertArrayEquals(new int[]{5}, scene.getTopics(2));
        assertArrayEquals(new int[0], scene.getTopics(3));
    }
}
