package avg;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Vector;

/**
 * One scene: its id, whether it is linked to a parent scene (stage), the roles in it and, per
 * role, the topics they can talk about, each in the order added.
 */
public class RoleData {

    public int id;
    public boolean linked;
    public int stage;
    private Vector roles = new Vector();
    /** {role, topic} pairs. */
    private Vector topics = new Vector();

    public int[] getRoles() {
        int[] result = new int[roles.size()];
        for (int i = 0; i < result.length; ++i) {
            result[i] = ((Integer) roles.elementAt(i)).intValue();
        }
        return result;
    }

    /**
     * Topic ids of the role; empty when it has none.
     */
    public int[] getTopics(int role) {
        Vector ids = new Vector();
        for (int i = 0; i < topics.size(); ++i) {
            int[] pair = (int[]) topics.elementAt(i);
            if (pair[0] == role) {
                ids.addElement(new Integer(pair[1]));
            }
        }
        int[] result = new int[ids.size()];
        for (int i = 0; i < result.length; ++i) {
            result[i] = ((Integer) ids.elementAt(i)).intValue();
        }
        return result;
    }

    public void addRole(int role) {
        roles.addElement(new Integer(role));
    }

    public void removeRole(int role) {
        roles.removeElement(new Integer(role));
    }

    public void addTopic(int role, int topic) {
        topics.addElement(new int[]{role, topic});
    }

    public void removeTopic(int role, int topic) {
        for (int i = 0; i < topics.size(); ++i) {
            int[] pair = (int[]) topics.elementAt(i);
            if (pair[0] == role && pair[1] == topic) {
                topics.removeElementAt(i);
                return;
            }
        }
    }

    /**
     * Layout: int id, boolean linked, int stage, int role count and the roles, int pair count and
     * each role and topic.
     */
    public byte[] toBytes() {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(baos);
        try {
            out.writeInt(id);
            out.writeBoolean(linked);
            out.writeInt(stage);
            out.writeInt(roles.size());
            for (int i = 0; i < roles.size(); ++i) {
                out.writeInt(((Integer) roles.elementAt(i)).intValue());
            }
            out.writeInt(topics.size());
            for (int i = 0; i < topics.size(); ++i) {
                int[] pair = (int[]) topics.elementAt(i);
                out.writeInt(pair[0]);
                out.writeInt(pair[1]);
            }
            out.flush();
        } catch (IOException e) {
        }
        return baos.toByteArray();
    }

    /**
     * Replaces this scene's data with what toBytes wrote.
     */
    public void fromBytes(byte[] data) {
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(data));
        roles.removeAllElements();
        topics.removeAllElements();
        try {
            id = in.readInt();
            linked = in.readBoolean();
            stage = in.readInt();
            for (int i = in.readInt(); i > 0; --i) {
                addRole(in.readInt());
            }
            for (int i = in.readInt(); i > 0; --i) {
                addTopic(in.readInt(), in.readInt());
            }
        } catch (IOException e) {
        }
    }
}
