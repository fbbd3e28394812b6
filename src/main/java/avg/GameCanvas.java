/*
 * Runs a scripted adventure game on a MIDP Canvas. paint picks a screen by screenMode: splash,
 * title with its wipe and scrolling story, loading, game, help or about. The game thread in run
 * calls tick and repaints at most about ten times a second, and the game is loaded there while
 * screen 2 is up. In the game screen, updateFrame reads opcodes from the in-memory script.bin
 * through runOpcode until one hands control to the player, then draws the page chosen by taskId
 * (top bar, menus, role, item and clue lists, map, choices, phone and input pages). Opcodes and
 * pages share the byte array variables, the scene list and the announcement and id vectors, which
 * saveState and restoreState write and read in matching order; key presses land in the static
 * lastKey and action, which are cleared after each paint.
 */
package avg;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Calendar;
import java.util.Date;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

import org.pelbelix.MIDletBridge;

/**
 * Two threads touch this canvas: run ticks and calls repaintFrame on its own thread, while paint
 * and the key callbacks run on the UI thread. serviceRepaints makes run wait for each paint before
 * it times the next frame.
 */
public final class GameCanvas extends Canvas implements Runnable {

    /**
     * Raw key code of the latest press, or 0 when none. Across the pages -6 is read as confirm and
     * -7 as back, and the digit codes feed the input page. resetKeys zeroes it after every paint,
     * so one press is acted on in one frame.
     */
    private static int lastKey;
    /**
     * One of Canvas.UP, DOWN, LEFT, RIGHT or FIRE, or 0. Set by keyPressed (key 5 also counts as
     * FIRE), cleared by keyReleased and by resetKeys, except while the guide page is open.
     */
    private static int action;
    /**
     * Size of one frame of the last strip drawn by drawMenuButton. Several buttons compute their y
     * from the buttonHeight left by the previous call, so the order in which a page draws its
     * buttons affects where they land.
     */
    private static int buttonWidth;
    private static int buttonHeight;
    private static Font font;
    /**
     * Slot 0 to 5 of the "sms" record, set by opcode 56 and read by isSmsUnsent.
     */
    public static int flagIndex;
    /**
     * Counts fades started by startFade; the tip text during a clearing fade is drawn while this
     * is below 3, so only the first fades show it.
     */
    static int hintCount;

    /**
     * Logical drawing size used for all layout; initScreen sets it to 176x208 on large devices
     * (drawn into offscreen) or to the device size otherwise.
     */
    public static int screenWidth = 0;
    public static int screenHeight = 0;

    /**
     * Physical size. Comparisons against 130 throughout choose the reduced layout: no sound prompt
     * or music, and no sound entry in the title menu.
     */
    public static int deviceWidth = 240;
    public static int deviceHeight = 320;

    /**
     * Rows drawOptionList shows at once; a list of this many entries or more switches to the
     * scrolling branch.
     */
    private static int maxVisibleItems = 4;

    public static final String[] imageNames = new String[]{
        "BackRect", "BlueRect", "Dialog", "Hand", "Map",
        "MenuDown_press", "MenuDown_unpress", "MenuUp_press", "MenuUp_unpress",
        "Number", "PersonLabel", "RedRect", "SelectHand", "SelectHuman", "timebar",
        "UI", "UpDownArrow"
    };
    /**
     * run keeps looping while this is true.
     */
    public static boolean running = true;
    //线程变量
    private Runnable loadRunnable = new StateTask(this);
    /**
     * Null means startGuideThread may start a new thread; drawGuidePage nulls it before each new
     * send.
     */
    private Thread loadThread;
    /**
     * Set by hideNotify and cleared by showNotify; while set, run only sleeps.
     */
    private boolean paused;
    //函数分解出来的公用变量
    private int selectedRow;
    private int scrollOffset;
    /**
     * Order is the frame order of the bottom button strips uiImages[5] and [6]: drawMenuButton
     * picks the frame by the first matching label, so a repeated label always draws the frame of
     * its first occurrence.
     */
    private static final String[] menuLabels = new String[]{"手机", "物品", "笔记", "存档", "读取", "返回", "菜单", "确定", "返回", "退出", "进入"};
    /**
     * Frame order of the tab strips uiImages[7] and [8], used the same way.
     */
    private static final String[] tabLabels = new String[]{"调查", "移动", "交谈", "物品", "笔记"};
    /**
     * True while the role menu shows one item's picture and text instead of its list.
     */
    private boolean showingItem;
    /**
     * Picture of the item being shown by the goods page or the role menu; set to null when the
     * detail view is left.
     */
    private Image portrait;
    private String itemText;
    //drawGoodsPage
    private Object[][] resItems;
    /**
     * True while the goods page shows one item's detail instead of the list.
     */
    private boolean showingGoods = false;
    /**
     * Ids of the map's non-linked scenes, parallel to sceneNames; mapIndex is the map cursor into
     * both.
     */
    private int[] sceneIds;
    private String[] sceneNames;
    private int mapIndex;
    /**
     * The Graphics handed to paint, used to draw on the real display.
     */
    Graphics screenGraphics;
    /**
     * Graphics that every page draws into: the paint Graphics, or offscreen's Graphics when
     * useOffscreen is set.
     */
    private Graphics canvasGraphics;
    /**
     * Entries shown by drawOptionList; null or empty makes it show the empty message instead.
     */
    private String[] options;
    /**
     * Phone ids parallel to the dial list, so a selected row maps to the id stored in
     * variables[9].
     */
    private int[] phoneIds;
    /**
     * Used only for date arithmetic; the date shown on screen lives in variables[6..8].
     */
    private Calendar calendar = Calendar.getInstance();
    /**
     * Script variables, addressed by index from opcodes. Slots seen here: 1 current scene id, 2
     * chosen role, 3 item, 4 topic, 5 clue, 6 month, 7 day, 8 hour, 9 dialed phone. Values are
     * bytes, so ids above 127 wrap negative.
     */
    private byte[] variables = new byte[50];
    /**
     * RoleData per scene, both map scenes and linked sub-scenes (linked with stage set to the
     * parent scene); rebuilt by restoreState from the save.
     */
    private Vector scenes = new Vector();
    private Image sceneImage;
    /**
     * Background for the help, about and guide pages, replaced by the sixth image of menu.pak.
     */
    private Image pageBackground;
    private Image menuImage;
    /**
     * 176x208 back buffer used on large devices; paint copies it centred onto the display.
     */
    private Image offscreen;
    /**
     * In-memory script. While a conditional block runs it points at that block, and savedStream
     * holds the main script so resumeScript can switch back.
     */
    private DataInputStream scriptStream;
    private DataInputStream savedStream;
    /**
     * Bytes of browdata.bin, read by Animation.load for dialog animations; loaded before initState
     * because opcode 13 can use it.
     */
    private DataInputStream dialogStream;
    /**
     * Announcement vectors hold Object[] records declared by the script's opcodes 2 to 6 and 49,
     * each with an Integer id at index 0 so findById can look them up.
     */
    private Vector sceneAnnounce;
    private Vector roleAnnounce;
    private Vector resAnnounce;
    private Vector topicAnnounce;
    private Vector clueAnnounce;
    private Vector itemAnnounce;
    /**
     * Ids of items currently held, in the order they were added; saved and restored with the game.
     */
    private Vector resIds;
    /**
     * Screen chosen in paint: 0 splash, 1 title, 2 loading, 3 game, 4 help, 5 about.
     */
    private int screenMode;
    /**
     * Page drawn by updateFrame while the script waits; normally changed through setTask so the
     * page's list is built first.
     */
    private int taskId;
    /**
     * Top bar selection: 0 the investigate tab, 1 the move tab; LEFT or RIGHT flips it.
     */
    private int actionToggle = 0;
    private boolean moveDisabled;
    /**
     * Guide page stage: 1 shows guideLines with a confirm, 2 waits a few frames before loading the
     * text, 3 shows the scrolling text; guideTick counts those waiting frames.
     */
    private int guideStep;
    private int guideTick;
    private String[] guideLines;
    /**
     * Both flags are set from another thread through setGuideSending and setGuideFailed and read
     * by drawGuidePage.
     */
    private boolean guideSending;
    private boolean guideFailed;
    /**
     * Dots after the sending message, cycling 0 to 3 each frame.
     */
    private int sendDots = 0;
    private boolean sendError = false;
    /**
     * Time the toast was shown; drawToast hides it three seconds later.
     */
    private long toastTime;
    /**
     * Topic records for the chosen role in the current scene, shown in the role menu's first tab.
     */
    private Object[][] topicRows;

    /**
     * Goods page in two steps: a confirm on the list shows the item's picture and text and stores
     * its id in slot 3; a second confirm runs the task stored at index 4 of the item record. Back
     * from the detail returns to the list, back from the list returns to the top bar.
     */
    private void drawGoodsPage() {
        drawInvestigateTab(true);
        drawMoveTab(false);
        drawConfirm(true);
        drawBack(true);
        if (!showingGoods) {
            drawOptionList("没有物品", true, 0, true);
            // Leaving clears slot 3 so the script does not see a stale item.
            if (lastKey == -7) {
                setTask(0);
                variables[3] = 0;
            } else if (action == Canvas.FIRE || lastKey == -6) {
                // An empty list keeps the page in list mode and shows the empty message.
                if (resItems.length != 0) {
                    showingGoods = true;
                    // Row index plus scroll offset gives the item; with 6 items, cursor row 3 and
                    // offset 2, item 5 is chosen.
                    int n = selectedRow + scrollOffset;
                    Object[] data = resItems[n];
                    variables[3] = (byte) ((Integer) data[0]).intValue();
                    portrait = loadPortrait(((Integer) data[2]).intValue());
                    itemText = data[3].toString();
                }
            }
        } else {
            if (portrait != null) {
                drawImageCentered(portrait, canvasGraphics);
            }
            if (itemText != null) {
                // Item text sits four font heights above the bottom edge, below the picture
                // centred by drawImageCentered.
                drawOutlinedText(itemText, canvasGraphics, screenHeight - (canvasGraphics.getFont().getHeight() << 2), 0);
            }
            if (lastKey == -7) {
                showingGoods = false;
                portrait = null;
            } else if ((action == Canvas.FIRE || lastKey == -6) && options != null && options.length > 0) {
                int n = selectedRow + scrollOffset;
                gotoTask(((Integer) resItems[n][4]).intValue());
            }
        }

        // Drawn last so the date lies over the list and the picture.
        drawDate();
    }
    //rolepage

    private String[][] roleInfo;

    /**
     * Builds names and records from resIds in hold order. Each held id needs an announced record;
     * a missing one leaves res null and res[1] throws.
     */
    private void loadGoods() {
        String[] names = new String[resIds.size()];
        resItems = new Object[names.length][];
        for (int i = 0; i < resIds.size(); ++i) {
            Object[] res = findById(((Integer) resIds.elementAt(i)).intValue(), resAnnounce);
            resItems[i] = res;
            names[i] = res[1].toString();
        }
        setOptions(names);
        showingGoods = false;
    }

    /**
     * Role list: confirm stores the role id in slot 2, takes the role's task from the record's
     * third field into pendingTarget and opens the role menu (task 6); back clears slot 2 and
     * returns to the top bar.
     */
    private void drawRolePage() {
        drawOptionList("没有对象", true, 0, true);
        drawConfirm(true);
        drawBack(true);
        if (lastKey == -7) {
            setTask(0);
            variables[2] = 0;
        } else if (action == Canvas.FIRE || lastKey == -6) {
            if (options != null && options.length != 0) {
                int n = selectedRow + scrollOffset;
                // roleInfo keeps the record as strings, so the id and the task are parsed back to
                // numbers here.
                int id = Integer.parseInt(roleInfo[n][0]);
                variables[2] = (byte) id;
                pendingTarget = Integer.parseInt(roleInfo[n][2]);
                setTask(6);
            }
        }
    }

    /**
     * Roles come from the scene whose id is in slot 1; findScene must find it, or getRoles is
     * called on null.
     */
    private void loadRoles() {
        int[] roleIds = findScene(variables[1]).getRoles();
        roleInfo = new String[roleIds.length][];
        String[] names = new String[roleIds.length];
        for (int i = 0; i < roleIds.length; ++i) {
            Object[] role = findById(roleIds[i], roleAnnounce);
            roleInfo[i] = new String[3];
            roleInfo[i][0] = ((Integer) role[0]).intValue() + "";
            roleInfo[i][1] = role[1] + "";
            names[i] = roleInfo[i][1];
            roleInfo[i][2] = role[2] + "";
        }
        setOptions(names);
    }

    //MainMenu
    private int menuCursor;
    private int subMenu;

    /**
     * Three modes by menuCursor: 0 the five-entry list, 1 the save prompt, 2 the load prompt.
     * Confirm (-6) and FIRE run the same branch for each entry.
     */
    private void drawMainMenu() {
        Image smallBackground;
        // Entries are stacked upward from the bottom edge: subMenu 4 sits one button height up and
        // subMenu 0 five heights up; the selected one uses the pressed strip uiImages[5].
        if (menuCursor == 0) {
            drawInvestigateTab(false);
            drawMoveTab(false);
            drawBack(true);
            smallBackground = subMenu == 4 ? uiImages[5] : uiImages[6];
            drawMenuButton(smallBackground, menuLabels, "读取", 0, screenHeight - buttonHeight * 1, canvasGraphics, 0);
            smallBackground = subMenu == 3 ? uiImages[5] : uiImages[6];
            drawMenuButton(smallBackground, menuLabels, "存档", 0, screenHeight - buttonHeight * 2, canvasGraphics, 0);
            smallBackground = subMenu == 2 ? uiImages[5] : uiImages[6];
            drawMenuButton(smallBackground, menuLabels, "笔记", 0, screenHeight - buttonHeight * 3, canvasGraphics, 0);
            smallBackground = subMenu == 1 ? uiImages[5] : uiImages[6];
            drawMenuButton(smallBackground, menuLabels, "物品", 0, screenHeight - buttonHeight * 4, canvasGraphics, 0);
            if (subMenu == 0) {
                drawMenuButton(uiImages[5], menuLabels, "手机", 0, screenHeight - buttonHeight * 5, canvasGraphics, 0);
            } else {
                drawMenuButton(uiImages[6], menuLabels, "手机", 0, screenHeight - buttonHeight * 5, canvasGraphics, 0);
            }
        } else if (menuCursor == 1) {
            drawBack(true);
            drawConfirm(true);
            drawOutlinedText("存档并覆盖以前的进度？", canvasGraphics, screenHeight >> 1, 0);
        } else if (menuCursor == 2) {
            drawBack(true);
            drawConfirm(true);
            drawOutlinedText("是否读取进度？", canvasGraphics, screenHeight >> 1, 0);
        }
        drawDate();
        if (menuCursor == 0) {
            if (lastKey == -7) {
                setTask(0);
            } else {
                if (lastKey == -6) {
                    if (subMenu == 0) {
                        setTask(13);
                    } else if (subMenu == 5) {
                        setTask(0);
                    } else if (subMenu == 1) {
                        setTask(4);
                    } else if (subMenu == 2) {
                        setTask(5);
                    } else if (subMenu == 3) {
                        menuCursor = 1;
                    } else if (subMenu == 4) {
                        // The save is fetched first so the load prompt appears only when one
                        // exists; otherwise a toast is shown and the list stays.
                        saveData = Main20100827124251234.loadData();
                        if (saveData != null) {
                            menuCursor = 2;
                        } else {
                            showToast("没有存档");
                        }
                    }
                }
                // UP and DOWN wrap over 0 to 4: UP at 0 goes to 4, DOWN at 4 goes to 0.
                switch (action) {
                    case Canvas.UP:
                        subMenu--;
                        if (subMenu < 0) {
                            subMenu = 4;
                        }
                        break;
                    case Canvas.DOWN:
                        subMenu++;
                        if (subMenu > 4) {
                            subMenu = 0;
                        }
                        break;
                    case Canvas.FIRE:
                        if (subMenu == 0) {
                            setTask(13);
                        } else if (subMenu == 5) {
                            setTask(0);
                        } else if (subMenu == 1) {
                            setTask(4);
                        } else if (subMenu == 2) {
                            setTask(5);
                        } else if (subMenu == 3) {
                            menuCursor = 1;
                        } else if (subMenu == 4) {
                            saveData = Main20100827124251234.loadData();
                            if (saveData != null) {
                                menuCursor = 2;
                            } else {
                                showToast("没有存档");
                            }
                        }
                        break;
                }
            }
        } else if (menuCursor == 1) {
            if (lastKey == -7) {
                menuCursor = 0;
            } else if (lastKey == -6) {
                // Saves the current state, returns to the top bar and shows a toast.
                saveState();
                setTask(0);
                showToast("存档完毕");
            }
        } else if (menuCursor == 2) {
            if (lastKey == -7) {
                menuCursor = 0;
            } else if (lastKey == -6) {
                // restoreState consumes saveData here. When fade action 3 later calls restoreState
                // again it finds null and returns false, so that step only reloads the background
                // for slot 1 and returns to task 0.
                restoreState();
                startFade(4, false, 3);
            }
        }

    }
    //clueMenu

    private void updateClueMenu() {
        // Clue list: confirm runs the clue's task (index 3 of its record) and stores its id in
        // slot 5; back clears slot 5 and returns to the top bar.
        drawInvestigateTab(true);
        drawMoveTab(false);
        drawDate();
        drawConfirm(true);
        drawBack(true);
        drawOptionList("没有线索", true, 0, true);

        if (lastKey == -7) {
            setTask(0);
            variables[5] = 0;
        } else if (action == Canvas.FIRE || lastKey == -6) {
            if (options != null && options.length > 0) {
                int n = selectedRow + scrollOffset;
                Object[] data = clueItems[n];
                // gotoTask only repositions the script and sets scriptRunning; the opcodes run on
                // the next frame's updateFrame, so slot 5 set after it is already in place by
                // then.
                gotoTask(((Integer) data[3]).intValue());
                variables[5] = (byte) ((Integer) data[0]).intValue();
            }
        }
    }

    private Object[][] clueItems;

    /**
     * Builds clue names and records from clueIds in the order they were added; each id needs an
     * announced clue record.
     */
    private void loadClueMenu() {
        String[] names = new String[clueIds.size()];
        clueItems = new Object[names.length][];
        for (int i = 0; i < clueIds.size(); ++i) {
            Object[] res = findById(((Integer) clueIds.elementAt(i)).intValue(), clueAnnounce);
            clueItems[i] = res;
            names[i] = res[1].toString();
        }
        setOptions(names);
    }
    //minemenu

    private int menuToggle;

    /**
     * Exit prompt: menuToggle 1 highlights back and returns to the top bar, 0 highlights confirm
     * and ends the game with resetGame. setTask(1) starts at 1, and UP or DOWN flip it.
     */
    private void updateExitConfirm() {
        drawOptionList("", false, 0, true);
        drawInvestigateTab(false);
        drawMoveTab(false);
        boolean colorFlag = false;
        // The highlighted button uses the pressed strip; the other uses the plain strip.
        if (menuToggle == 1) {
            drawBack(true);
            colorFlag = false;
        } else {
            drawBack(false);
            colorFlag = true;
        }
        drawConfirmRight(colorFlag);
        drawDate();
        // The confirm key acts on the highlighted choice the same way FIRE does.
        if (lastKey == -6) {
            if (menuToggle == 1) {
                setTask(0);
            } else {
                resetGame();
            }
            setOptions(null);
        }
        switch (action) {
            case Canvas.UP:
            case Canvas.DOWN:
                menuToggle++;
                menuToggle %= 2;
                break;
            case Canvas.FIRE:
                if (menuToggle == 1) {
                    setTask(0);
                } else {
                    resetGame();
                }
                setOptions(null);
                break;
        }
        // Clears keys right away, after the choice has been handled.
        resetKeys();
    }

    /**
     * Id 0 removes the animation; otherwise entry id - 1 is loaded from dialogStream and shown at
     * the given frame.
     */
    private void setDialogView() {
        // Both operands are read before the id is tested, so the script stays aligned even for id
        // 0.
        short id = readScriptShort();
        short frame = readScriptShort();
        if (id == 0) {
            dialogView = null;
        } else {
            dialogView = new Animation();
            dialogView.load(id - 1, dialogStream);
            dialogView.setFrame(frame);
        }
    }

    private void drawDialogView() {
        if (dialogView != null) {
            dialogView.draw(canvasGraphics, screenWidth >> 2, screenHeight);
        }
    }

    /**
     * Id 0 clears the picture without changing slot 1; any other id becomes the current scene in
     * slot 1 and its background is loaded from back.pak.
     */
    private void loadPicture() {

        short id = readScriptShort();
        Image bg = null;
        if (id == 0) {
            bg = null;
        } else {
            // Slot 1 is what findScene lookups for the current scene use, so this opcode also
            // moves the player.
            variables[1] = (byte) id;
            // The old image is dropped before the new one is decoded, so both are not referenced
            // at once.
            sceneImage = null;
            bg = loadBackground(id);
        }
        sceneImage = bg;
    }

    /**
     * Top bar: LEFT or RIGHT flips between the investigate and move tabs. FIRE on investigate
     * opens the role list (task 3), FIRE on move clears moveDisabled and runs script task 6.
     * Confirm opens the menu (task 2), back opens the exit prompt (task 1) and the 0 key opens the
     * guide (task 18).
     */
    private void updateTopBar() {
        boolean moveFlag;
        if (actionToggle == 0) {
            drawInvestigateTab(true);
            moveFlag = false;
        } else {
            drawInvestigateTab(false);
            moveFlag = true;
        }
        drawMoveTab(moveFlag);
        buttonWidth = uiImages[5].getWidth();
        drawExit(true);
        drawMenuLabel(true);
        drawDate();
        int n;
        // Soft keys are checked before direction and FIRE, so a soft key wins if both are set in
        // the same frame.
        if (lastKey == -6) {
            n = 2;
        } else if (lastKey == -7) {
            n = 1;
        } else if (action == Canvas.LEFT || action == Canvas.RIGHT) {
            actionToggle++;
            actionToggle %= 2;
            return;
        } else if (action == Canvas.FIRE) {
            if (actionToggle != 0) {
                if (actionToggle == 1) {
                    moveDisabled = false;
                    gotoTask(6);
                }
                return;
            }
            n = 3;
        } else if (lastKey == '0') {
            n = 18;
        } else {
            return;
        }

        setTask(n);
    }

    /**
     * BackRect is placed just below the height of the UI bar image, then the scene picture is
     * centred and the dialog animation drawn over both.
     */
    private void drawSceneView() {
        drawImageAt(uiImages[0], 0, uiImages[15].getHeight(), 0, canvasGraphics);
        if (sceneImage != null) {
            drawImageCentered(sceneImage, canvasGraphics);
        }
        drawDialogView();
    }
    //subscenemenu
    private Object[][] subSceneInfo;

    /**
     * Drops the title-screen images while the game loads; loadMenuImages and loadTexts create them
     * again in returnToMenu, since loadMenuImages only builds images that are null.
     */
    private void clearImages() {
        backgroundImage = null;
        dialogBackground = null;
        menuBackground = null;
        menuImage = null;
        arrowImage = null;
        helpLines = null;
        aboutLines = null;
    }

    /**
     * str.bin starts with an int length and that many bytes stored back to front; once reversed
     * they hold a byte count of help lines in readUTF form, then a byte count of about lines.
     */
    private void loadTexts() {
        DataInputStream in = new DataInputStream(MIDletBridge.getResourceAsStream(getClass(), "/str.bin"));
        try {
            int len = in.readInt();
            byte[] data = Main20100827124251234.readFully(in, len);
            in.close();
            // Reverses the block: the last stored byte becomes the first readable one.
            byte[] reversed = new byte[data.length];
            for (int i = 0; i < reversed.length; ++i) {
                reversed[i] = data[data.length - i - 1];
            }
            data = reversed;
            DataInputStream textStream = new DataInputStream(new ByteArrayInputStream(data));
            byte count = textStream.readByte();
            helpLines = new String[count];
            for (int i = 0; i < count; ++i) {
                helpLines[i] = textStream.readUTF();
            }
            count = textStream.readByte();
            aboutLines = new String[count];
            for (int i = 0; i < count; ++i) {
                aboutLines[i] = textStream.readUTF();
            }
            textStream.close();
        } catch (IOException e) {
        }
    }
    //story

    private int textColor;
    private int storyY;
    private boolean wipeActive;
    private boolean finishSplash;
    private int fadeState;
    private int fadeAction;
    private int fadeIndex;
    private int[] fadePixels;
    private int[][] wipeRows;
    private static int pendingGoto;
    private String[] storyLines;
    private boolean storyActive = false;

    /**
     * Starts the story scroll on the title screen: the text is wrapped 30 px narrower than the
     * screen and starts 10 px above the bottom, just inside the clip drawTitleScreen sets.
     */
    private void startNewGame() {
        storyActive = true;
        storyLines = Main20100827124251234.wrapText("\u6df1\u591c\u4e0e\u4e00\u540d\u795e\u79d8\u5e74\u8f7b\u5973\u5b50\u7684\u5076\u9047\uff0c\u4f7f\u6797\u4f1f\u5e06\u5377\u5165\u4e00\u8fde\u4e32\u8e4a\u8df7\u7684\u4e8b\u4ef6\u3002\u8ffd\u67e5\u4e0b\u53bb\uff0c\u5374\u53d1\u73b0\u4e00\u4e2a\u4e2a\u8be1\u5f02\u7684\u906d\u9047\uff0c\u90fd\u53ea\u662f\u51b0\u5c71\u4e00\u89d2\u3002\u771f\u76f8\uff0c\u5c06\u8ffd\u6eaf\u5230\u4e00\u4e2a\u6570\u5343\u5e74\u524d\u6d88\u5931\u5728\u5386\u53f2\u957f\u6cb3\u4e2d\u7684\u795e\u79d8\u738b\u671d\u3002\u8fd9\u662f\u4e00\u4e2a\u5145\u6ee1\u7075\u5f02\u4e0e\u60ac\u7591\uff0c\u4ea4\u7ec7\u7740\u8d22\u5bcc\u4e0e\u9634\u8c0b\u3001\u7231\u60c5\u4e0e\u80cc\u53db\u7684\u6545\u4e8b\u3002\u4f60\u5c06\u4eb2\u624b\u63ed\u5f00\u5c18\u5c01\u8bb8\u4e45\u7684\u5386\u53f2\uff0c\u4e00\u4e2a\u5343\u53e4\u8c1c\u56e2\u6e10\u6e10\u663e\u9732\u771f\u5bb9\u2026\u2026",
                screenWidth - 30, font);
        storyY = screenHeight - 10;
    }

    /**
     * Builds 16 one-pixel rows of black with rising alpha: row i gets (i<<4|i)<<24, so row 3 is
     * 0x33000000 and row 15 is opaque 0xff000000.
     */
    private void initWipe() {
        wipeActive = true;
        wipeRows = new int[16][screenWidth];
        for (int i = 0; i < wipeRows.length; ++i) {
            int rgb = (i << 4 | i) << 24;
            for (int j = 0; j < wipeRows[i].length; ++j) {
                wipeRows[i][j] = rgb;
            }
        }
        wipeY = 0;
    }
    /**
     * Sixteen alpha steps of 0x11 from clear to opaque, indexed by fadeIndex.
     */
    private static final int[] fadeAlphas = {
        0x00, 0x11, 0x22, 0x33,
        0x44, 0x55, 0x66, 0x77,
        0x88, 0x99, 0xaa, 0xbb,
        0xcc, 0xdd, 0xee, 0xff,};
    private int wipeY = 0;

    /**
     * Three title states in order: the wipe that reveals the title background, the scrolling story
     * after New Game, and the menu itself.
     */
    private void drawTitleScreen() {
        if (wipeActive) {
            // The sound prompt, or plain black on small devices, is drawn first so the part not
            // yet revealed shows it.
            drawSoundPrompt();
            // The clip covers rows 0 to wipeY, so the background shows only above the moving edge,
            // with the graded rows blending into it.
            canvasGraphics.setClip(0, 0, screenWidth, wipeY);
            drawBackground();
            for (int i = 0; i < wipeRows.length; ++i) {
                canvasGraphics.drawRGB(wipeRows[i], 0, screenWidth, 0, wipeY + (i - 16), screenWidth, 1, true);
            }
            for (int i = 15; i > 0; --i) {
                canvasGraphics.drawRGB(wipeRows[i], 0, screenWidth, 0, wipeY + (i + 16), screenWidth, 1, true);
            }
            // The edge moves 3 px per frame. With screenHeight 208 the wipe ends once wipeY
            // reaches 225, after 75 frames, because 225 - 16 = 209 > 208.
            wipeY += 3;
            if (wipeY - 16 > screenHeight) {
                wipeActive = false;
                wipeRows = null;
            }
        } else if (storyActive) {
            if (dialogBackground != null) {
                drawImageCentered(dialogBackground, canvasGraphics);
            } else {
                canvasGraphics.setColor(0);
                canvasGraphics.fillRect(0, 0, screenWidth, screenHeight);
            }
            canvasGraphics.setClip(0, 10, screenWidth, screenHeight - 20);
            for (int i = 0; i < storyLines.length; ++i) {
                // Line pitch is the font height plus 4 px; storyY moves up 2 px per frame.
                drawCenteredText(storyLines[i], canvasGraphics, storyY + (canvasGraphics.getFont().getHeight() + 4) * i, 0xffffff, 0);
            }
            // FIRE or confirm skips the story at any time; fromMenu false makes startGame begin a
            // new game with fade action 1.
            if (action == Canvas.FIRE || lastKey == -6) {
                fromMenu = false;
                setScreen(2);
            }
            // Scrolling stops once the last line is above the top: with 10 lines at 16 px pitch,
            // that is when storyY drops below -160, and the prompt to continue is shown instead.
            if (storyY + (canvasGraphics.getFont().getHeight() + 4) * storyLines.length < 0) {
                drawCenteredText("按确定继续", canvasGraphics, screenHeight - 30, 0xffffff, 0);
            } else {
                storyY -= 2;
            }
            canvasGraphics.setClip(0, 0, screenWidth, screenHeight);
        } else {
            drawBackground();
            drawTitleMenu();
            handleMenuInput();
        }
    }

    /**
     * The cursor wraps within the entries the device shows: on wide devices index 0 to 5
     * (menuItems.length - 2), on small ones 0 to 4 (length - 3).
     */
    private void handleMenuInput() {
        if (action == Canvas.UP) {
            if (selectedIndex != 0) {
                selectedIndex--;
            } else {
                if (deviceWidth > 130) {
                    selectedIndex = menuItems.length - 2;
                } else {
                    selectedIndex = menuItems.length - 3;
                }
            }
        } else if (action == Canvas.DOWN) {
            if (deviceWidth > 130) {
                if (selectedIndex != menuItems.length - 2) {
                    selectedIndex++;
                } else {
                    selectedIndex = 0;
                }
            } else {
                if (selectedIndex != menuItems.length - 3) {
                    selectedIndex++;
                } else {
                    selectedIndex = 0;
                }
            }
        } else if ((action & Canvas.FIRE) != 0 || lastKey == -6) {
            handleMenuSelect();
        }
    }

    /**
     * On wide devices index 2 toggles sound, so help, about and exit sit one place later than on
     * small devices. Starting or continuing plays music "2" once before the game loads.
     */
    private void handleMenuSelect() {
        if (deviceWidth > 130) {
            switch (selectedIndex) {
                case 0:
                    if (deviceWidth > 130) {
                        Main20100827124251234.playMusic("2", false);
                    }
                    startNewGame();
                    break;
                case 1:
                    if (deviceWidth > 130) {
                        Main20100827124251234.playMusic("2", false);
                    }
                    continueGame();
                    break;
                case 2:
                    // Turning sound on restarts the looping title music "1"; turning it off stops
                    // any music.
                    Main20100827124251234.soundEnabled = !Main20100827124251234.soundEnabled;
                    if (Main20100827124251234.soundEnabled) {
                        Main20100827124251234.playMusic("1", true);
                    } else {
                        Main20100827124251234.stopMusic();
                    }
                    break;
                case 3:
                    setScreen(4);
                    textOffset = 0;
                    break;
                case 4:
                    setScreen(5);
                    textOffset = 0;
                    break;
                case 5:
                    Main20100827124251234.midlet.exitApp();
                    break;
            }
        } else {
            switch (selectedIndex) {
                case 0:
                    startNewGame();
                    break;
                case 1:
                    continueGame();
                    break;
                case 2:
                    setScreen(4);
                    textOffset = 0;
                    break;
                case 3:
                    setScreen(5);
                    textOffset = 0;
                    break;
                case 4:
                    Main20100827124251234.midlet.exitApp();
                    break;
            }
        }
    }

    /**
     * Continue only starts loading if a save exists; fromMenu makes startGame fade with action 3,
     * which restores the save once the screen is covered.
     */
    private void continueGame() {
        saveData = Main20100827124251234.loadData();
        if (saveData == null) {
            showToast("没有存档");
        } else {
            fromMenu = true;
            setScreen(2);
        }
    }

    /**
     * Frame order of the menuImage strip. Both sound labels are present so drawTitleMenu can show
     * the label matching the current setting; the frame is picked by label text, not by
     * selectedIndex.
     */
    private static String[] menuItems = new String[]{"新的游戏", "继续游戏", "声音开启", "声音关闭", "游戏相关", "游戏帮助", "退出游戏"};

    /**
     * Only the selected entry is drawn, centred horizontally at three quarters of the screen
     * height; its label decides which frame of menuImage appears.
     */
    private void drawTitleMenu() {
        int nW = menuImage.getWidth();
        if (deviceWidth > 130) {
            switch (selectedIndex) {
                case 0:
                    drawMenuButton(menuImage, menuItems, "新的游戏", screenWidth / 2 - nW / 2, screenHeight * 3 / 4, canvasGraphics, 0);
                    break;
                case 1:
                    drawMenuButton(menuImage, menuItems, "继续游戏", screenWidth / 2 - nW / 2, screenHeight * 3 / 4, canvasGraphics, 0);
                    break;
                case 2:
                    if (Main20100827124251234.soundEnabled) {
                        drawMenuButton(menuImage, menuItems, "声音关闭", screenWidth / 2 - nW / 2, screenHeight * 3 / 4, canvasGraphics, 0);
                    } else {
                        drawMenuButton(menuImage, menuItems, "声音开启", screenWidth / 2 - nW / 2, screenHeight * 3 / 4, canvasGraphics, 0);
                    }
                    break;
                case 3:
                    drawMenuButton(menuImage, menuItems, "游戏帮助", screenWidth / 2 - nW / 2, screenHeight * 3 / 4, canvasGraphics, 0);
                    break;
                case 4:
                    drawMenuButton(menuImage, menuItems, "游戏相关", screenWidth / 2 - nW / 2, screenHeight * 3 / 4, canvasGraphics, 0);
                    break;
                case 5:
                    drawMenuButton(menuImage, menuItems, "退出游戏", screenWidth / 2 - nW / 2, screenHeight * 3 / 4, canvasGraphics, 0);
                    break;
            }
        } else {
            switch (selectedIndex) {
                case 0:
                    drawMenuButton(menuImage, menuItems, "新的游戏", screenWidth / 2 - nW / 2, screenHeight * 3 / 4, canvasGraphics, 0);
                    break;
                case 1:
                    drawMenuButton(menuImage, menuItems, "继续游戏", screenWidth / 2 - nW / 2, screenHeight * 3 / 4, canvasGraphics, 0);
                    break;
                case 2:
                    drawMenuButton(menuImage, menuItems, "游戏帮助", screenWidth / 2 - nW / 2, screenHeight * 3 / 4, canvasGraphics, 0);
                    break;
                case 3:
                    drawMenuButton(menuImage, menuItems, "游戏相关", screenWidth / 2 - nW / 2, screenHeight * 3 / 4, canvasGraphics, 0);
                    break;
                case 4:
                    drawMenuButton(menuImage, menuItems, "退出游戏", screenWidth / 2 - nW / 2, screenHeight * 3 / 4, canvasGraphics, 0);
                    break;
            }
        }
    }

    private void drawBackground() {
        drawImageCentered(backgroundImage, canvasGraphics);
    }
    //drawSplash
    private int splashPhase = 0;
    private long startTime;
    private Image backgroundImage;
    private Image dialogBackground;
    private Image menuBackground;
    private int selectedIndex;
    private Image rectImage;
    private boolean useOffscreen;
    /**
     * x,y of each scene's marker on the map, in the 176x208 layout, indexed by scene id, so map
     * scene ids must be 0 to 13. initScreen rescales them to other screen sizes.
     */
    private static int[][] hotspotPositions = new int[][]{
        {10, 10},
        {130, 171},
        {122, 78},
        {6, 114},
        {19, 112},
        {30, 68},
        {130, 171},
        {95, 152},
        {104, 132},
        {110, 40},
        {80, 10},
        {45, 85},
        {160, 43},
        {60, 43}
    };

    /**
     * Phase 0 shows menuBackground on a white screen until a key is pressed or 6 s pass. Phase 1
     * asks about sound on wide devices, waiting for back (sound off) or confirm (sound on), then
     * returns to the title and starts the wipe.
     */
    private void drawSplash() {
        if (splashPhase == 0) {
            fillRect(screenGraphics, 0, 0, deviceWidth, deviceHeight, 0xffffff);
            drawImageCentered(menuBackground, canvasGraphics);
            // Setting finishSplash instead of splashPhase lets paint finish this frame before
            // moving on.
            if (action != 0 || lastKey != 0) {
                finishSplash = true;
            }
            if (System.currentTimeMillis() - startTime > 6000) {
                finishSplash = true;
            }
        } else if (splashPhase == 1) {
            if (deviceWidth > 130) {
                drawSoundPrompt();
                if (lastKey == -7) {
                    Main20100827124251234.soundEnabled = false;
                } else if (lastKey == -6) {
                    Main20100827124251234.soundEnabled = true;
                } else {
                    // Any other key keeps phase 1, so the prompt stays up until a soft key is
                    // pressed.
                    return;
                }
            } else {
                drawSoundPrompt();
            }
            returnToMenu(true);
            initWipe();
        }
    }
    private Image arrowImage;

    /**
     * On devices at least 130 wide, shows the question in large bold text and the two halves of
     * arrowImage: each clip keeps half the image, placed in the left and right bottom corners.
     */
    private void drawSoundPrompt() {
        fillRect(canvasGraphics, 0, 0, screenWidth, screenHeight, 0);
        if (deviceWidth >= 130) {
            canvasGraphics.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_LARGE));
            drawCenteredText("是否开启声音", canvasGraphics, screenHeight >> 1, 0xf0ff00, 0);
            int width = arrowImage.getWidth();
            int height = arrowImage.getHeight();
            canvasGraphics.setClip(0, screenHeight - height, width / 2, height);
            canvasGraphics.drawImage(arrowImage, 0, screenHeight - height, 0);
            canvasGraphics.setClip(screenWidth - width / 2, screenHeight - height, width / 2, height);
            canvasGraphics.drawImage(arrowImage, screenWidth - width, screenHeight - height, 0);
            canvasGraphics.setClip(0, 0, screenWidth, screenHeight);
        }
    }

    /**
     * menu.pak holds one ignored byte, then six images, each a short length and its bytes. Every
     * buffer is read even when its image already exists, so the stream stays in step for the next
     * entry.
     */
    private void loadMenuImages() {
        InputStream in = MIDletBridge.getResourceAsStream(getClass(), "/menu.pak");
        DataInputStream fis = new DataInputStream(in);
        try {
            fis.read();
            byte[] buffer = Main20100827124251234.readFully(fis, fis.readShort());
            if (pageBackground == null) {
                pageBackground = Image.createImage(buffer, 0, buffer.length);
            }
            // menuBackground gets whatever pageBackground holds here: the first image on the first
            // call, and on later calls the sixth image kept from the previous call.
            menuBackground = pageBackground;
            buffer = Main20100827124251234.readFully(fis, fis.readShort());
            if (backgroundImage == null) {
                backgroundImage = Image.createImage(buffer, 0, buffer.length);
            }
            buffer = Main20100827124251234.readFully(fis, fis.readShort());
            if (dialogBackground == null) {
                dialogBackground = Image.createImage(buffer, 0, buffer.length);
            }
            buffer = Main20100827124251234.readFully(fis, fis.readShort());
            if (menuImage == null) {
                menuImage = Image.createImage(buffer, 0, buffer.length);
            }
            buffer = Main20100827124251234.readFully(fis, fis.readShort());
            if (arrowImage == null) {
                arrowImage = Image.createImage(buffer, 0, buffer.length);
            }
            buffer = Main20100827124251234.readFully(fis, fis.readShort());
            // The sixth image always replaces pageBackground, the background of the help, about
            // and guide pages.
            pageBackground = Image.createImage(buffer, 0, buffer.length);
            fis.close();
        } catch (IOException ioe) {
        }
    }

    /**
     * On devices larger than 180x240 the game draws into a fixed 176x208 offscreen buffer framed
     * by rect.png; smaller devices draw directly at their own size.
     */
    private void initScreen() {
        startTime = System.currentTimeMillis();
        loadMenuImages();
        splashPhase = 0;
        if (deviceWidth > 180 && deviceHeight > 240) {
            screenWidth = 176;
            screenHeight = 208;
            useOffscreen = true;
            offscreen = Image.createImage(176, 208);
            try {
                rectImage = Image.createImage("/rect.png");
            } catch (IOException ioe) {
            }
        } else {
            screenWidth = deviceWidth;
            screenHeight = deviceHeight;
        }
        // Map positions are scaled from 176x208 to the logical size: on a 128x160 screen {130,171}
        // becomes {94,131}, integer division dropping the fractions.
        if (screenWidth != 176) {
            int[][] scaled = new int[hotspotPositions.length][2];
            for (int i = 0; i < scaled.length; ++i) {
                scaled[i][0] = hotspotPositions[i][0] * screenWidth / 176;
                scaled[i][1] = hotspotPositions[i][1] * screenHeight / 208;
            }
            hotspotPositions = scaled;
        }
    }
    //drawBrowser

    private void loadBrowseText() {
        // Reads the second block of str.bin: the first int-length block (help and about texts) is
        // skipped, and the next one is reversed and holds a byte count of readUTF strings.
        DataInputStream in = new DataInputStream(MIDletBridge.getResourceAsStream(getClass(), "/str.bin"));
        byte[] reversed = null;
        byte[] data = null;
        try {
            int len = in.readInt();
            Main20100827124251234.skipFully(in, len);
            len = in.readInt();
            data = Main20100827124251234.readFully(in, len);
            reversed = new byte[data.length];
        } catch (IOException ioe) {
            reversed = null;
        }
        if (reversed != null) {
            for (int i = 0; i < data.length; ++i) {
                reversed[i] = data[data.length - i - 1];
            }
            try {
                in.close();
            } catch (IOException ioe) {
            }
        }
        DataInputStream browseStream = new DataInputStream(new ByteArrayInputStream(reversed));
        Vector lines = new Vector();
        try {
            byte count = browseStream.readByte();
            for (int i = 0; i < count; ++i) {
                // Each string is wrapped to screenWidth - 10 and its lines appended in order,
                // giving the guide page one flat list of display lines.
                String[] wrapped = Main20100827124251234.wrapText(browseStream.readUTF(), screenWidth - 10, font);
                for (int j = 0; j < wrapped.length; ++j) {
                    lines.addElement(wrapped[j]);
                }
            }
            wrappedLines = new String[lines.size()];
            for (int i = 0; i < wrappedLines.length; ++i) {
                wrappedLines[i] = (String) lines.elementAt(i);
            }
            browseStream.close();
        } catch (IOException ioe) {
        }
    }

    private void clearBrowse() {
        wrappedLines = null;
    }
    //sceneMap
    private boolean hasParent;

    /**
     * Runs at the end of every paint and on screen changes, so a key press is acted on in one
     * frame only.
     */
    private void resetKeys() {
        lastKey = 0;
        // the held direction is kept while the guide page is open
        if (18 != taskId || screenMode != 3 || scriptRunning) {
            action = 0;
        }
    }

    /**
     * Runs on the game thread. startGame runs while the loading screen is up and no fade is
     * active; the fade it starts at its end makes fadeState non-zero, so it runs once per load.
     */
    private void tick() {
        if (fadeState == 0) {
            switch (screenMode) {
                case 2:
                    startGame();
                    break;
                default:
                    break;
            }
        }
    }

    private String speakerName;

    /**
     * Returns -1 at the end of the stream or on any error, so a genuine -1 operand cannot be told
     * apart from a failed read.
     */
    private short readScriptShort() {
        short ret = -1;
        try {
            ret = scriptStream.readShort();
        } catch (Exception e) {
        }
        return ret;
    }

    /**
     * Returns -1 at the end of the stream; updateFrame treats that as the end of a conditional
     * block, and in the main script it falls to runOpcode's default, which stops the script.
     */
    private byte readScriptByte() {
        byte ret = -1;
        try {
            ret = scriptStream.readByte();
        } catch (Exception e) {
        }
        return ret;
    }

    /**
     * Returns null at the end of the stream.
     */
    private String readScriptString() {
        String ret = null;
        try {
            ret = scriptStream.readUTF();
        } catch (Exception e) {
        }
        return ret;
    }

    /**
     * Reads the first byte of record 1 in the "gonglue" store, creating the store if missing; an
     * empty store or any error gives 0.
     */
    private static int readCounter() {
        byte flag = 0;
        try {
            RecordStore store = RecordStore.openRecordStore("gonglue", true);
            if (store.getNumRecords() == 0) {
                store.closeRecordStore();
            } else {
                byte[] data = store.getRecord(1);
                store.closeRecordStore();
                flag = data[0];
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return flag;
    }

    // accessors used by the guide and SMS threads
    static int guideCount(GameCanvas canvas) {
        return readCounter();
    }

    /**
     * Each setter returns its argument so a caller can use the assignment inside an expression.
     */
    static int setGuideStep(GameCanvas canvas, int step) {
        canvas.guideStep = step;
        return step;
    }

    static int setGuideTick(GameCanvas canvas, int tick) {
        canvas.guideTick = tick;
        return tick;
    }

    static void addGuideCount(GameCanvas canvas) {
        incrementCounter();
    }

    static boolean setGuideSending(GameCanvas canvas, boolean value) {
        canvas.guideSending = value;
        return value;
    }

    static boolean setGuideFailed(GameCanvas canvas, boolean value) {
        canvas.guideFailed = value;
        return value;
    }

    static boolean setSendPending(GameCanvas canvas, boolean value) {
        canvas.sendPending = value;
        return value;
    }

    static boolean setSendError(GameCanvas canvas, boolean value) {
        canvas.sendError = value;
        return value;
    }

    static boolean setScriptRunning(GameCanvas canvas, boolean value) {
        canvas.scriptRunning = value;
        return value;
    }

    static boolean setScriptWaiting(GameCanvas canvas, boolean value) {
        canvas.scriptWaiting = value;
        return value;
    }

    /**
     * setScreen(0) runs initScreen, which loads the menu images and chooses the logical screen
     * size before the first paint.
     */
    public GameCanvas() {
        font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
        setFullScreenMode(true);
        setScreen(0);
    }

    /**
     * img.pak holds a count byte, then entries of a short length and image bytes. Ids are 1-based:
     * id 3 skips two entries and decodes the third. An id outside 1 to count gives null.
     */
    private Image loadPortrait(int id) {

        InputStream in = MIDletBridge.getResourceAsStream(getClass(), "/res/img.pak");
        DataInputStream fis = new DataInputStream(in);
        Image img = null;
        try {
            int len = fis.read();
            // The count is one byte from read(), so at most 255 entries; an empty stream gives -1
            // and every id is out of range.
            if (id < 1 || id > len) {

                return null;
            }
            while (--id > 0) {
                short size = fis.readShort();
                Main20100827124251234.skipFully(fis, size);
            }
            int bufferSize = fis.readShort();
            byte[] buffer = Main20100827124251234.readFully(fis, bufferSize);
            fis.close();
            img = Image.createImage(buffer, 0, buffer.length);

        } catch (IOException ioe) {

        }
        return img;
    }

    /**
     * Returns the first index whose string equals text, or -1.
     */
    private static int indexOf(String text, String[] arr) {
        for (int i = 0; i < arr.length; ++i) {
            if (text.equals(arr[i])) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Linear search by id; null when no scene has it, and most callers use the result at once, so
     * the script must add a scene before using it.
     */
    private RoleData findScene(int id) {
        for (int i = 0; i < scenes.size(); i++) {
            RoleData scene = (RoleData) scenes.elementAt(i);
            if (id == scene.id) {
                return scene;
            }
        }
        return null;
    }

    /**
     * Returns the first record whose Integer at index 0 equals id, or null.
     */
    private static Object[] findById(int id, Vector list) {
        for (int i = 0; i < list.size(); i++) {
            Object[] data = (Object[]) list.elementAt(i);
            if (((Integer) data[0]).intValue() == id) {
                return data;
            }
        }
        return null;
    }

    //plimage
    private Image[] uiImages;

    /**
     * Each entry carries its name, so file order doesn't matter; an image lands at its name's
     * index in imageNames. Code elsewhere uses those indexes directly (5 and 6 the MenuDown
     * strips, 2 Dialog, 15 UI), so imageNames must keep its order. A name not in the list makes
     * indexOf return -1, and that entry is printed and skipped.
     */
    private void loadImages() {
        // Reads imageNames.length entries, one per name, each a UTF name, a short length and image
        // bytes.
        uiImages = new Image[imageNames.length];
        InputStream in = MIDletBridge.getResourceAsStream(getClass(), "/imagepack.pak");
        DataInputStream fis = new DataInputStream(in);
        for (int i = 0; i < uiImages.length; ++i) {
            try {
                String name = fis.readUTF();
                int bufferSize = fis.readShort();
                byte[] buffer = Main20100827124251234.readFully(fis, bufferSize);
                int idx = indexOf(name, imageNames);
                uiImages[idx] = Image.createImage(buffer, 0, buffer.length);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        try {
            fis.close();
        } catch (Exception e) {
        }
    }
    //plimage end

    private boolean scriptRunning;

    /**
     * A toast stays up for three seconds, and any key press hides it sooner.
     */
    private void drawToast() {
        if (toastMessage != null) {
            if (System.currentTimeMillis() - toastTime > 3000) {
                toastMessage = null;
            } else {
                drawOutlinedText(toastMessage, canvasGraphics, screenHeight >> 1, 0);
            }
        }
        if (lastKey != 0) {
            toastMessage = null;
        }
    }

    /**
     * Replaces any current toast and restarts its three-second timer.
     */
    private void showToast(String message) {
        toastMessage = message;
        toastTime = System.currentTimeMillis();
    }
    private boolean scriptWaiting = false;
    private int pendingTarget;
    private String wrongHint;
    private String[] helpLines;
    private String[] aboutLines;

    /**
     * Keys are cleared first so a press on the old screen is not seen by the new one. Screen 2
     * drops the title images and music before loading; screen 3 starts at task 0.
     */
    private void setScreen(int newScreen) {
        switch (newScreen) {
            case 0:
                initScreen();
                break;
            case 2:
                clearImages();
                Main20100827124251234.stopMusic();
                break;
            case 3:
                taskId = 0;
                break;
        }
        resetKeys();
        screenMode = newScreen;
    }
    private Object[][] resRows;
    private Object[][] clueRows;

    /**
     * Draws the SelectHand pointer 10 px from the left, 2 px below the row top, when allowed.
     */
    private void drawPointerAt(int yy, boolean allow) {
        if (allow) {
            drawImageAt(uiImages[12], 10, yy + 2, 0, canvasGraphics);
        }
    }

    /**
     * True when the game was started by Continue; startGame then fades with action 3 (restore the
     * save) instead of 1 (run task 2 of a new game).
     */
    private boolean fromMenu;

    /**
     * Starts a full-screen colour fade: codes 1 to 4 pick a colour and any other value is used as
     * RGB, so 0 is black. isOut starts opaque and clears (state 1); otherwise it starts clear and
     * covers (state 2). action runs in updateFade once the cover completes.
     */
    private void startFade(int color, boolean isOut, int action) {
        // Input stays ignored until a clearing fade ends in updateFade.
        inputLocked = true;
        int sample;
        if (color == 1) {
            sample = 0x46f81d;
        } else if (color == 2) {
            sample = 0xffffff;
        } else if (color == 3) {
            sample = 0xff0000;
        } else if (color == 4) {
            sample = 0x000000;
        } else {
            sample = color;
        }
        // One row of pixels, reused by updateFade for every line of the screen.
        fadePixels = new int[screenWidth];
        fadeIndex = isOut ? fadeAlphas.length - 1 : 0;
        fadeState = isOut ? 1 : 2;
        for (int i = 0; i < fadePixels.length; ++i) {
            fadePixels[i] = sample;
            // Alpha goes in the top byte: index 0 gives a clear row, index 15 an opaque one.
            fadePixels[i] |= (fadeAlphas[fadeIndex]) << 24;
        }
        fadeAction = action;
        hintCount++;
    }

    /**
     * The "sms" store holds one record of six booleans. The first call creates it all false and
     * answers true; later calls answer true while flags[flagIndex] is false. Any exception,
     * including flagIndex outside 0 to 5, leaves the answer true.
     */
    private static boolean isSmsUnsent() {
        boolean unsent = true;
        try {
            RecordStore store = RecordStore.openRecordStore("sms", true);
            if (store.getNumRecords() == 0) {
                boolean[] flags = new boolean[6];
                ByteArrayOutputStream baos = new ByteArrayOutputStream();
                DataOutputStream dos = new DataOutputStream(baos);
                for (int i = 0; i < flags.length; ++i) {
                    dos.writeBoolean(flags[i]);
                }
                dos.flush();
                baos.flush();
                byte[] data = baos.toByteArray();
                store.addRecord(data, 0, data.length);
                store.closeRecordStore();
                unsent = true;
            } else {
                byte[] data = store.getRecord(1);
                ByteArrayInputStream bais = new ByteArrayInputStream(data);
                DataInputStream dis = new DataInputStream(bais);
                boolean[] flags = new boolean[6];
                for (int i = 0; i < flags.length; ++i) {
                    flags[i] = dis.readBoolean();
                }
                dis.close();
                store.closeRecordStore();
                unsent = !flags[flagIndex];
            }
        } catch (Exception e) {
        }
        return unsent;
    }

    /**
     * Keeps only the five actions the game uses and zeroes the rest; returns true when the key
     * mapped to none of them.
     */
    private static boolean mapKeyToAction(int gameAction) {
        action = 0;
        switch (gameAction) {
            case Canvas.UP:
            case Canvas.LEFT:
            case Canvas.RIGHT:
            case Canvas.DOWN:
            case Canvas.FIRE:
                action = gameAction;
                break;
            default:
                break;
        }
        return action == 0;
    }

    /**
     * Interruption and other exceptions are ignored; a negative time throws inside and is ignored
     * too.
     */
    private static void sleep(long time) {
        try {
            Thread.sleep(time);
        } catch (Exception e) {
        }
    }
    //offsets
    private int[] taskOffsets;

    /**
     * Moves the map cursor to the nearest scene strictly in the pressed direction, measured along
     * that axis only: from x 60, with scenes at x 80 and 130, RIGHT picks 80. Ties keep the
     * earlier scene; with none in that direction the cursor stays.
     */
    private int findNearestHotspot() {
        RoleData scene = findScene(variables[1]);
        if (scene.linked) {
            findScene(scene.stage);
        }
        int index = -1;
        int distance = 0;
        switch (action) {
            case Canvas.UP:
                for (int i = 0; i < sceneIds.length; ++i) {
                    if (hotspotPositions[sceneIds[i]][1] < hotspotPositions[sceneIds[mapIndex]][1]) {
                        // distance 0 means nothing found yet; the strict comparisons keep every
                        // real distance above 0.
                        if (distance == 0 || distance > (hotspotPositions[sceneIds[mapIndex]][1] - hotspotPositions[sceneIds[i]][1])) {
                            distance = hotspotPositions[sceneIds[mapIndex]][1] - hotspotPositions[sceneIds[i]][1];
                            index = i;
                        }
                    }
                }
                break;
            case Canvas.LEFT:
                for (int i = 0; i < sceneIds.length; ++i) {
                    if (hotspotPositions[sceneIds[i]][0] < hotspotPositions[sceneIds[mapIndex]][0]) {
                        if (distance == 0 || distance > (hotspotPositions[sceneIds[mapIndex]][0] - hotspotPositions[sceneIds[i]][0])) {
                            distance = hotspotPositions[sceneIds[mapIndex]][0] - hotspotPositions[sceneIds[i]][0];
                            index = i;
                        }
                    }
                }
                break;
            case Canvas.RIGHT:
                for (int i = 0; i < sceneIds.length; ++i) {
                    if (hotspotPositions[sceneIds[i]][0] > hotspotPositions[sceneIds[mapIndex]][0]) {
                        if (distance == 0 || distance > (hotspotPositions[sceneIds[i]][0] - hotspotPositions[sceneIds[mapIndex]][0])) {
                            distance = hotspotPositions[sceneIds[i]][0] - hotspotPositions[sceneIds[mapIndex]][0];
                            index = i;
                        }
                    }
                }
                break;
            case Canvas.DOWN:
                for (int i = 0; i < sceneIds.length; ++i) {
                    if (hotspotPositions[sceneIds[i]][1] > hotspotPositions[sceneIds[mapIndex]][1]) {
                        if (distance == 0 || distance > (hotspotPositions[sceneIds[i]][1] - hotspotPositions[sceneIds[mapIndex]][1])) {
                            distance = hotspotPositions[sceneIds[i]][1] - hotspotPositions[sceneIds[mapIndex]][1];
                            index = i;
                        }
                    }
                }
                break;
            default:
                index = -1;
                break;
        }
        return index == -1 ? mapIndex : index;
    }

    /**
     * Same layout as img.pak: a count byte, then short-length entries, with a 1-based index;
     * out-of-range indexes give null.
     */
    private Image loadBackground(int index) {
        Image bg = null;
        InputStream in = MIDletBridge.getResourceAsStream(getClass(), "/back/back.pak");
        DataInputStream fis = new DataInputStream(in);
        try {
            int bufferCount = fis.read();
            int i = index;
            if (i < 1 || i > bufferCount) {

                return null;
            }
            while (--i > 0) {
                short size = fis.readShort();
                Main20100827124251234.skipFully(fis, size);
            }
            int bufferSize = fis.readShort();
            byte[] buffer = Main20100827124251234.readFully(fis, bufferSize);
            fis.close();
            bg = Image.createImage(buffer, 0, buffer.length);

        } catch (IOException ioe) {
        }
        return bg;
    }

    private boolean inBlock = false;

    /**
     * Switches reading to a conditional block. inBlock makes updateFrame treat the block's end as
     * a return, and savedStream keeps one main stream to go back to.
     */
    private void setScriptStream(DataInputStream stream) {
        inBlock = true;
        savedStream = scriptStream;
        scriptStream = stream;
    }

    /**
     * removeElement drops only the first equal Integer; addResource does not check for duplicates,
     * so an id added twice needs two removals to disappear.
     */
    private void removeResource() {
        short resId = readScriptShort();
        resIds.removeElement(new Integer(resId));
    }

    private void addResource() {
        short resId = readScriptShort();
        resIds.addElement(new Integer(resId));
    }

    private void removeClue() {
        short clueId = readScriptShort();
        clueIds.removeElement(new Integer(clueId));
    }

    private void addClue() {
        short clueId = readScriptShort();
        clueIds.addElement(new Integer(clueId));
    }

    /**
     * All three operands are read before the scene is looked up, so the stream stays aligned
     * whatever the ids are.
     */
    private void removeTopic() {
        short sceneId = readScriptShort();
        short roleId = readScriptShort();
        short topicId = readScriptShort();
        findScene(sceneId).removeTopic(roleId, topicId);
    }

    private void addTopic() {
        short sceneId = readScriptShort();
        short roleId = readScriptShort();
        short topicId = readScriptShort();
        RoleData scene = findScene(sceneId);
        scene.addTopic(roleId, topicId);
    }

    private void removeRole() {
        short sceneId = readScriptShort();
        short roleId = readScriptShort();
        RoleData scene = findScene(sceneId);
        scene.removeRole(roleId);
    }

    private void addSceneRole() {
        short sceneId = readScriptShort();
        short roleId = readScriptShort();
        findScene(sceneId).addRole(roleId);
    }

    /**
     * Removes only the first scene with this id.
     */
    private void removeScene() {
        short sceneId = readScriptShort();
        for (int i = 0; i < scenes.size(); ++i) {
            RoleData scene = (RoleData) scenes.elementAt(i);
            if (scene.id == sceneId) {
                scenes.removeElement(scene);
                break;
            }
        }
    }

    /**
     * The first operand becomes the parent (stage) and the second the new sub-scene's id.
     */
    private void addLinkedScene() {
        short sceneId = readScriptShort();
        short targetSceneId = readScriptShort();
        RoleData s = new RoleData();
        s.linked = true;
        s.id = targetSceneId;
        s.stage = sceneId;
        scenes.addElement(s);
    }

    private void addScene() {
        short sceneId = readScriptShort();
        RoleData s = new RoleData();
        s.id = sceneId;
        s.linked = false;
        scenes.addElement(s);
    }

    /**
     * When reached from updateFrame this sleeps inside paint, so the screen does not change for
     * that time.
     */
    private void defer() {
        short timeMs = readScriptShort();
        sleep(timeMs);
    }

    /**
     * Fades to the given colour and stops the script; fade action -1 restarts it once the screen
     * is fully covered.
     */
    private void fadeOut() {
        short target = readScriptShort();
        startFade(target, false, -1);
        scriptRunning = false;
    }

    /**
     * Starts clearing the last fade's colour, reusing fadePixels left by an earlier startFade;
     * action -1 restarts the script when the screen is clear.
     */
    private void setFadeIn() {
        fadeState = 1;
        scriptRunning = false;
        fadeAction = -1;
    }

    /**
     * Draws the fade row down every line, then steps it. Covering (state 2) raises alpha one step
     * per frame and runs fadeAction when opaque; clearing (state 1) lowers it and, at zero, stops
     * the fade and unlocks input.
     */
    private void updateFade() {
        if (fadeState == 0) {
            return;
        }
        for (int i = 0; i < screenHeight; ++i) {
            canvasGraphics.drawRGB(fadePixels, 0, fadePixels.length, 0, i, screenWidth, 1, true);
        }
        int alpha;
        if (fadeState == 2) {
            // From index 0 the row reaches 0xff after 15 frames, and the action runs on the 16th
            // call, with the screen drawn fully covered.
            if (fadeIndex < fadeAlphas.length - 1) {
                fadeIndex++;
                for (int i = 0; i < fadePixels.length; ++i) {
                    fadePixels[i] &= 0x00ffffff;
                    fadePixels[i] |= (fadeAlphas[fadeIndex]) << 24;
                }
            } else {
                // Every completed cover enters the game screen, which also sets taskId back to 0.
                setScreen(3);
                if (fadeAction == 1) {
                    gotoTask(2);
                } else if (fadeAction == 2) {
                    byte previous = variables[1];
                    variables[1] = (byte) pendingGoto;
                    sceneImage = null;
                    sceneImage = loadBackground(variables[1]);
                    // Entering a sub-scene, or going back to the scene recorded as the previous
                    // scene's stage, clears the fade and runs the scene's task. Any other move, as
                    // from the map, advances the clock three hours and runs task 3 with the fade
                    // stopped at full cover.
                    if (findScene(variables[1]).linked || findScene(previous).stage == variables[1]) {
                        fadeState = 1;
                        setTask(0);
                        // Index 4 of a scene record is the task to run on arriving there.
                        int sceneTask = ((Integer) findById(variables[1], sceneAnnounce)[4]).intValue();
                        gotoTask(sceneTask);
                    } else {
                        advanceTime();
                        gotoTask(3);
                        fadeState = 0;
                    }

                    dialogView = null;
                } else if (fadeAction == 3) {
                    restoreState();
                    sceneImage = null;
                    sceneImage = loadBackground(variables[1]);
                    fadeState = 1;
                    setTask(0);
                } else if (fadeAction == 4) {
                } else if (fadeAction == -1) {
                    scriptRunning = true;
                    fadeAction = 0;
                }
            }
        } else if (fadeState == 1) {
            // The shift is signed, so 0xff gives -1. Subtracting 17 and shifting back keeps only
            // the low byte: -1 - 17 = -18, whose low byte is 0xee. At 0x11 the result is 0, and
            // the next frame ends the fade.
            alpha = fadePixels[0] & 0xff000000;
            alpha = (alpha >> 24);
            if (alpha != 0) {
                alpha -= 17;
                alpha <<= 24;
                fadeIndex--;
                for (int i = 0; i < fadePixels.length; ++i) {
                    fadePixels[i] &= 0x00ffffff;
                    fadePixels[i] |= alpha;
                }
                // The tip about the 0 key is drawn over the clearing colour during the first few
                // fades only.
                if (hintCount < 3) {
                    drawCenteredText("小贴士:", canvasGraphics, screenHeight / 2 - canvasGraphics.getFont().getHeight() - 2, 0xffffff, 0);
                    drawCenteredText("游戏中按0键", canvasGraphics, screenHeight / 2, 0xffffff, 0);
                    drawCenteredText("查询攻略", canvasGraphics, screenHeight / 2 + canvasGraphics.getFont().getHeight() + 2, 0xffffff, 0);
                }
                return;
            }
            // Fades started for a new game, a scene change or the script let the script run again;
            // a restore (action 3) leaves it waiting.
            if (fadeAction == 1 || fadeAction == 2 || fadeAction == -1) {
                scriptRunning = true;
            }
            fadeState = 0;
            inputLocked = false;
        }
    }

    /**
     * Adds to month, day or hour directly with no calendar carry: hour 23 plus 3 stays 26.
     */
    private void addToVariable() {
        short varType = readScriptShort();
        short delta = readScriptShort();
        switch (varType) {
            case 1:
                variables[6] += delta;
                break;
            case 2:
                variables[7] += delta;
                break;
            case 3:
                variables[8] += delta;
                break;
        }
    }

    /**
     * Month is stored 1-based in slot 6 and converted to Calendar's 0-based MONTH.
     */
    private void setDate() {
        short month = readScriptShort();
        short day = readScriptShort();
        short time = readScriptShort();
        variables[6] = (byte) month;
        variables[7] = (byte) day;
        variables[8] = (byte) time;
        calendar.set(Calendar.MONTH, month - 1);
        calendar.set(Calendar.DATE, day);
        calendar.set(Calendar.HOUR_OF_DAY, time);
    }

    /**
     * itemAnnounce is where loadPhoneList looks up the names for the dial list.
     */
    private void addItem() {
        short itemId = readScriptShort();
        String name = readScriptString();
        Object[] data = {new Integer(itemId), name};
        itemAnnounce.addElement(data);
    }

    /**
     * Record layout: id, name shown in lists, picture id for img.pak, detail text, and the task
     * run by a second confirm on the goods page.
     */
    private void announceRes() {
        short id = readScriptShort();
        String notes = readScriptString();
        short imageId = readScriptShort();
        String itemText = readScriptString();
        short varId = readScriptShort();
        Object[] data = new Object[]{new Integer(id),
            notes, new Integer(imageId), itemText, new Integer(varId)};
        resAnnounce.addElement(data);
    }

    /**
     * Record layout: id, name shown in lists, text, and the task updateClueMenu runs.
     */
    private void announceClue() {
        short id = readScriptShort();
        String clueNotes = readScriptString();
        String clueText = readScriptString();
        short taskId = readScriptShort();
        Object[] data = new Object[]{new Integer(id), clueNotes, clueText, new Integer(taskId)};
        clueAnnounce.addElement(data);
    }

    /**
     * Record layout: id and the text shown in the role menu's topic tab.
     */
    private void announceTopic() {
        short id = readScriptShort();
        String topicText = readScriptString();
        Object[] data = new Object[]{new Integer(id), topicText};
        topicAnnounce.addElement(data);
    }

    /**
     * Record layout: id, name, and a third field that drawRolePage uses as the task for the role
     * menu's confirms.
     */
    private void announceRole() {
        short id = readScriptShort();
        String name = readScriptString();
        short portrait = readScriptShort();
        Object[] data = new Object[]{new Integer(id), name, new Integer(portrait)};
        roleAnnounce.addElement(data);
    }

    /**
     * serviceRepaints waits until the queued paint finishes, so the caller continues only after
     * the frame is on screen.
     */
    private void repaintFrame() {
        repaint();
        serviceRepaints();
    }

    private void drawLoading() {
        canvasGraphics.setColor(0);
        canvasGraphics.fillRect(0, 0, screenWidth, screenHeight);
        drawCenteredText("载入中....", canvasGraphics, screenHeight >> 1, 0xffffff, 0);
    }

    /**
     * Order matters: the loading screen is drawn first, the script must be in memory before
     * readOffsets scans it, the offsets must exist before initState jumps to task 1, and the
     * animation data must be loaded before task 1 can use it.
     */
    private void startGame() {
        repaintFrame();
        loadImages();

        scenes.removeAllElements();

        loadScript();

        readOffsets();
        loadBrowse();
        initState();

        // The fade covers the loading screen and then runs action 3 (restore) or 1 (new game).
        startFade(4, false, fromMenu ? 3 : 1);
    }

    /**
     * Fresh vectors, then task 1 runs to completion here, on the game thread, before the fade
     * starts.
     */
    private void initState() {
        resIds = new Vector();
        clueIds = new Vector();
        topicIds = new Vector();
        sceneAnnounce = new Vector();
        roleAnnounce = new Vector();
        resAnnounce = new Vector();
        topicAnnounce = new Vector();
        clueAnnounce = new Vector();
        itemAnnounce = new Vector();

        gotoTask(1);

        while (scriptRunning) {
            runOpcode(readScriptByte());
        }
    }

    /**
     * Script layout: a short task count, then per task a short id, a short length and the body.
     * The first body starts at byte 6; each later one 4 bytes after the previous body. Count 2
     * with task 1 of length 10 and task 5 of length 8 gives offsets 6 and 20. Ids must be below
     * 1000.
     */
    private void readOffsets() {
        try {
            taskOffsets = new int[1000];
            scriptStream.reset();
            short count = readScriptShort();
            short id = readScriptShort();
            short len = readScriptShort();
            taskOffsets[id] = 6;
            int offset = len;
            Main20100827124251234.skipFully(scriptStream, len);
            offset += 6;
            for (int i = 1; i < count; ++i) {
                id = readScriptShort();
                len = readScriptShort();
                offset += 4;
                taskOffsets[id] = offset;
                offset += len;
                Main20100827124251234.skipFully(scriptStream, len);
            }
        } catch (Exception e) {
        }
    }

    /**
     * Copies all of browdata.bin into memory, so dialogStream can be reset and skipped within the
     * bytes.
     */
    private void loadBrowse() {
        InputStream in = MIDletBridge.getResourceAsStream(getClass(), "/browdata.bin");
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            while (true) {
                int read = in.read();
                if (read == -1) {
                    break;
                }
                out.write(read);
            }
            out.flush();
            in.close();
            dialogStream = new DataInputStream(new ByteArrayInputStream(out.toByteArray()));
        } catch (Exception e) {
        }
    }

    /**
     * Copies the whole script into memory; a ByteArrayInputStream's mark starts at 0, so
     * gotoTask's reset returns to the first byte.
     */
    private void loadScript() {
        InputStream in = MIDletBridge.getResourceAsStream(getClass(), "/script.bin");
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            while (true) {
                int read = in.read();
                if (read == -1) {
                    break;
                }
                out.write(read);
            }
            in.close();
        } catch (Exception e) {
        }
        byte[] buffer = out.toByteArray();
        scriptStream = new DataInputStream(new ByteArrayInputStream(buffer));
    }

    /**
     * Opcode 12: colour code, speaker id (0 for none), text. The text is wrapped to the dialog
     * width minus 10, the script stops, and drawDialog types it out on later frames.
     */
    private void setDialog() {
        int dialogWidth = uiImages[2].getWidth();
        // One line at a time when the box is no taller than two lines plus 4 px: with a 12 px
        // font, a box of 28 px or less.
        singleLineDialog = uiImages[2].getHeight() <= (font.getHeight() << 1) + 4;
        textColor = readScriptShort();
        short speakerId = readScriptShort();
        speakerLabel = speakerId == 0 ? null : findById(speakerId, roleAnnounce)[1].toString();
        String text = readScriptString();
        dialogLines = Main20100827124251234.wrapText(text, dialogWidth - 10, font);
        // Codes 1 to 5 pick fixed colours; any other value is used as RGB.
        if (textColor == 4) {
            textColor = 0x000000;
        } else if (textColor == 2) {
            textColor = 0xffffff;
        } else if (textColor == 3) {
            textColor = 0xf45f0b;
        } else if (textColor == 1) {
            textColor = 0x047021;
        } else if (textColor == 5) {
            textColor = 0xffff00;
        }
        scriptRunning = false;
        dialogActive = true;
        dialogLine = 0;
        dialogCharIndex = 0;
        dialogNextIndex = 0;
        resetKeys();
    }
    private String speakerLabel;
    private int dialogLine = 0;

    private boolean singleLineDialog = false;
    private int dialogCharIndex = 0;
    private int dialogNextIndex = 0;

    /**
     * Typewriter dialog, one character per frame. If the box is too short for two lines
     * (singleLineDialog), one line shows at a time; otherwise two lines show, the second starting
     * once the first is complete. A key only advances once the visible text is complete; after the
     * last line the script resumes.
     */
    private void drawDialog() {
        // With lines a, b and c in two-line mode: a types out, then b below it; a key then sets
        // dialogLine to 2, and since that is the last line c types alone and a further key resumes
        // the script.
        if (dialogLines == null) {
            return;
        }
        int h;
        Image dialogUI = uiImages[2];
        h = dialogUI.getHeight();
        if (!scriptWaiting) {
            drawImageAt(dialogUI, 0, screenHeight - h, 0, canvasGraphics);
            if (speakerLabel != null) {
                int dialogHeight = uiImages[2].getHeight();
                Image labelUI = uiImages[10];
                dialogHeight += labelUI.getHeight();
                dialogHeight = screenHeight - dialogHeight;
                drawImageAt(labelUI, 0, dialogHeight, 0, canvasGraphics);
                int x = labelUI.getWidth() / 2 - canvasGraphics.getFont().stringWidth(speakerLabel) / 2;
                drawColoredText(canvasGraphics, x, dialogHeight, 0xf1efae, speakerLabel);
            }
        }
        int y = screenHeight - uiImages[2].getHeight() + 3;
        canvasGraphics.setColor(textColor);
        if (singleLineDialog) {
            // substring(0, dialogCharIndex) draws only the characters typed so far.
            canvasGraphics.drawString(dialogLines[dialogLine].substring(0, dialogCharIndex), 4, y, 0);
            // A key is only acted on once the current line is complete.
            if (dialogCharIndex == dialogLines[dialogLine].length()) {
                if (dialogLine == dialogLines.length - 1) {
                    if (lastKey != 0) {
                        scriptRunning = true;
                        speakerLabel = null;
                        dialogLines = null;
                        dialogLine = 0;
                    }
                } else {
                    if (lastKey != 0) {
                        dialogLine++;
                        dialogCharIndex = 0;
                        resetKeys();
                    }
                }
            }
            if (dialogLines != null && dialogCharIndex != dialogLines[dialogLine].length()) {
                ++dialogCharIndex;
            }
        } else {
            canvasGraphics.drawString(dialogLines[dialogLine].substring(0, dialogCharIndex), 4, y, 0);
            if (dialogCharIndex != dialogLines[dialogLine].length()) {
                ++dialogCharIndex;
            }
            if (dialogLine == dialogLines.length - 1) {
                if (lastKey != 0) {
                    if (dialogCharIndex == dialogLines[dialogLine].length()) {
                        scriptRunning = true;
                        speakerLabel = null;
                        dialogLines = null;
                        dialogLine = 0;
                        resetKeys();
                    }
                }
            } else {
                if (dialogCharIndex == dialogLines[dialogLine].length()) {
                    // The second line starts only after the first is complete and sits one font
                    // height lower.
                    canvasGraphics.drawString(dialogLines[dialogLine + 1].substring(0, dialogNextIndex), 4, y + canvasGraphics.getFont().getHeight(), 0);
                    if (dialogNextIndex != dialogLines[dialogLine + 1].length()) {
                        ++dialogNextIndex;
                    }
                    if (lastKey != 0) {
                        if (dialogNextIndex == dialogLines[dialogLine + 1].length()) {
                            if (dialogLine != dialogLines.length - 2) {
                                dialogLine += 2;
                                dialogNextIndex = 0;
                                dialogCharIndex = 0;
                            } else {
                                scriptRunning = true;
                                speakerLabel = null;
                                dialogLines = null;
                                dialogLine = 0;
                            }
                            resetKeys();
                        }
                    }
                }
            }
        }
    }
    //drawDialog
    private boolean sendPending;

    /**
     * Opcode 56's page: the wrapped message with confirm and back; confirm switches to the
     * animated sending message and starts the send thread, and a reported error shows a failure
     * message whose back key, like back on the first page, ends the game.
     */
    private void drawSend() {
        Graphics g = canvasGraphics;
        String msg = null;
        if (sendPending) {//是否显示正在发送
            sendDots++;
            if (sendDots > 3) {
                sendDots = 0;
            }
            msg = "发送中";
            for (int i = 0; i < sendDots; ++i) {
                msg += ".";
            }
            drawOutlinedText(msg, g, g.getFont().getHeight() + 2 + screenHeight * 1 / 3, 1);
            // Called every frame while sending; startSendThread only starts a thread while t2 is
            // null.
            startSendThread();
        } else if (sendError) {//是否显示返回
            drawOutlinedText("发送失败", g, g.getFont().getHeight() + 2 + screenHeight * 1 / 3, 1);
            drawBack(true);
            if (lastKey == -7) {
                resetGame();
            }
        } else {
            for (int i = 0; i < sendMessages.length; ++i) {
                drawOutlinedText(sendMessages[i], canvasGraphics, (g.getFont().getHeight() + 2) * i + screenHeight * 1 / 3, 1);
            }
            drawConfirm(true);
            drawBack(true);
            if (lastKey == -7) {
                resetGame();
            } else if (lastKey == -6) {
                sendPending = true;
            }
        }
    }
    private Thread t2;

    /**
     * t2 stays set after the start, so repeated frames start one thread; opcode 56 clears it
     * before showing a new message.
     */
    private void startSendThread() {
        if (t2 == null) {
            t2 = new VerifyThread(this);
            t2.start();
        }
    }

    /**
     * topicIds is the list loadPhoneList draws the dial list from.
     */
    private void addTopicId() {
        short topicId = readScriptShort();
        topicIds.addElement(new Integer(topicId));
    }

    /**
     * Opcode 101: a byte count of tests, each test after the first preceded by a logic byte (1
     * and, 2 or); then a short length and the then-block, a flag byte, and if the flag is 1 a
     * short length and the else-block. The chosen block becomes the script stream.
     */
    private void runConditions() {
        byte testCount = readScriptByte();
        boolean result = false;
        DataInputStream block = null;
        boolean isFirst = true;
        // Runs testCount times; a count of zero or less skips every test and leaves result false.
        for (byte b = testCount; b-- > 0;) {
            byte logicOp = 0;
            if (!isFirst) {
                logicOp = readScriptByte();
            }
            boolean test = false;
            // Each test runs before it is combined, so its operands are always consumed and the
            // stream stays aligned even when the result is already decided.
            byte op = readScriptByte();
            switch (op) {
                case 33:
                    test = compareVarBigger();
                    break;
                case 34:
                    test = compareVarSmaller();
                    break;
                case 35:
                    test = compareVarEqualConst();
                    break;
                case 36:
                    test = isVariableOdd();
                    break;
                case 45:
                    test = compareVarsGreater();
                    break;
                case 46:
                    test = compareVarsLess();
                    break;
                case 47:
                    test = compareVarsEqual();
                    break;
            }
            if (isFirst) {
                result = test;
                isFirst = false;
                continue;
            }
            // Tests combine left to right with no precedence: a or b and c is (a or b) and c. A
            // logic byte other than 1 or 2 leaves the result unchanged.
            if (logicOp == 1) {
                result = result && test;
            } else if (logicOp == 2) {//是or
                result = result || test;
            }
        }
        // Both blocks are consumed from the main script, so after the block ends reading resumes
        // right after the whole condition.
        if (result) {
            short len = readScriptShort();
            byte[] buffer = Main20100827124251234.readFully(scriptStream, len);
            if (readScriptByte() == 1) {
                short elseLength = readScriptShort();
                Main20100827124251234.skipFully(scriptStream, elseLength);
            }
            block = new DataInputStream(new ByteArrayInputStream(buffer));
        } else {
            short len = readScriptShort();
            Main20100827124251234.skipFully(scriptStream, len);
            if (readScriptByte() == 1) {
                short elseLength = readScriptShort();
                byte[] buffer = Main20100827124251234.readFully(scriptStream, elseLength);
                block = new DataInputStream(new ByteArrayInputStream(buffer));
            } else {
                // False with no else-block: nothing to run, and the main script continues.
                return;
            }
        }
        setScriptStream(block);
    }

    private static void stopSound() {
        Main20100827124251234.stopMusic();
    }

    /**
     * The sound id is passed as a string name; small devices only consume the operand.
     */
    private void playSound() {
        short soundId = readScriptShort();
        if (deviceWidth >= 130) {
            Main20100827124251234.playMusic(soundId + "", false);
        }
    }

    /**
     * Runs for any unknown opcode, including the -1 returned at the end of the script: the script
     * stops, the top bar shows, and slots 3 to 5 are cleared.
     */
    private void resetVars() {
        scriptRunning = false;
        scriptWaiting = true;
        setTask(0);
        variables[3] = 0;
        variables[4] = 0;
        variables[5] = 0;
    }

    /**
     * Consumes one operand and does nothing else.
     */
    private void download() {
        readScriptShort();
    }

    /**
     * Ends the game: stops the script, drops the game's lists, images and streams, and returns to
     * the title with menu images and music reloaded.
     */
    private void resetGame() {
        scriptRunning = false;
        scriptWaiting = false;
        clueItems = null;
        choiceTargets = null;
        clueRows = null;
        resIds = null;
        clueIds = null;
        topicIds = null;
        sceneAnnounce = null;
        roleAnnounce = null;
        resAnnounce = null;
        topicAnnounce = null;
        clueAnnounce = null;
        itemAnnounce = null;
        inputBuffer = null;
        roleInfo = null;
        sceneImage = null;
        portrait = null;
        uiImages = null;
        options = null;
        phoneIds = null;
        sceneIds = null;
        sceneNames = null;
        resRows = null;
        scriptStream = null;
        savedStream = null;
        topicRows = null;
        dialogLines = null;
        resItems = null;
        subSceneNames = null;
        subSceneInfo = null;
        dialogView = null;

        returnToMenu(true);
        lastKey = 0;
        action = 0;
    }

    /**
     * Enters the title screen at its first entry. reload rebuilds the menu images and restarts the
     * title music on wide devices; the help and about texts are always reloaded.
     */
    private void returnToMenu(boolean reload) {
        screenMode = 1;
        selectedIndex = 0;
        if (reload) {
            loadMenuImages();
            if (deviceWidth > 130) {
                Main20100827124251234.playMusic("1", true);
            }
        }
        storyActive = false;
        loadTexts();
        resetKeys();
    }

    /**
     * Stops the script and clears slots 3 to 5 like resetVars, but leaves taskId as it is, so the
     * current page stays up.
     */
    private void clearVarsTail() {
        scriptRunning = false;
        scriptWaiting = true;
        variables[3] = 0;
        variables[4] = 0;
        variables[5] = 0;
    }
    private Vector clueIds;
    private Vector topicIds;

    /**
     * The first operand is the destination: variables[index1] takes the value of
     * variables[index2].
     */
    private void copyVariable() {
        short index1 = readScriptShort();
        short index2 = readScriptShort();
        variables[index1] = variables[index2];
    }

    /**
     * Byte arithmetic wraps: 10 minus 20 stores -10, and -120 minus 10 wraps to 126.
     */
    private void subtractVariable() {
        short index = readScriptShort();
        short val = readScriptShort();
        variables[index] = (byte) (variables[index] - val);
    }

    /**
     * Byte arithmetic wraps: 120 plus 10 stores -126.
     */
    private void addVariable() {
        short index = readScriptShort();
        short val = readScriptShort();
        variables[index] = (byte) (variables[index] + val);
    }    

    /**
     * Only the low byte is kept: 300 stores 44.
     */
    private void setVariable() {
        short index = readScriptShort();
        short val = readScriptShort();
        variables[index] = (byte) val;
    }

    private boolean compareVarsEqual() {
        short index1 = readScriptShort();
        short index2 = readScriptShort();
        return variables[index1] == variables[index2];
    }

    private boolean compareVarsLess() {
        short index1 = readScriptShort();
        short index2 = readScriptShort();
        return variables[index1] < variables[index2];
    }

    private boolean compareVarsGreater() {
        short index1 = readScriptShort();
        short index2 = readScriptShort();
        return variables[index1] > variables[index2];
    }

    /**
     * Java's % keeps the sign, so a negative odd value such as -3 gives -1: any remainder but 0
     * is odd.
     */
    private boolean isVariableOdd() {
        short index = readScriptShort();
        return variables[index] % 2 != 0;
    }

    /**
     * The stored byte is sign-extended before comparing, so a slot set to 200 holds -56 and does
     * not equal 200.
     */
    private boolean compareVarEqualConst() {
        short index = readScriptShort();
        short val = readScriptShort();
        return variables[index] == val;
    }

    private boolean compareVarSmaller() {
        short index = readScriptShort();
        short val = readScriptShort();
        return variables[index] < val;
    }

    private boolean compareVarBigger() {
        short index = readScriptShort();
        short val = readScriptShort();
        return variables[index] > val;
    }
    private String inputPrompt;
    private String expectedAnswer;

    /**
     * Operands in order: expected digits, prompt, wrong-answer hint. The input buffer is reused
     * and emptied, and task 15 makes the script wait.
     */
    private void askInput() {
        expectedAnswer = readScriptString();
        inputPrompt = readScriptString();
        wrongHint = readScriptString();
        if (inputBuffer == null) {
            inputBuffer = new String[1];
        }
        inputBuffer[0] = "";
        setTask(15);
    }

    /**
     * Frames are paced to 100 ms: a frame that took 30 ms sleeps 70; a slower one starts the next
     * frame at once.
     */
    public final void run() {
        while (running) {
            if (paused) {
                sleep(100);
                continue;
            }
            long frameStart = System.currentTimeMillis();
            tick();
            repaintFrame();
            if (System.currentTimeMillis() - frameStart < 100) {
                sleep(frameStart + 100 - System.currentTimeMillis());
            }
        }
    }

    private int roleTab = 0;

    /**
     * Topics come from the current scene for the role in slot 2; notes and items come from the
     * global clue and item lists. Rows keep the order of their id lists, and the first tab is
     * selected.
     */
    private void loadRoleTabs() {
        roleTab = 0;
        int[] topicIdArr = findScene(variables[1]).getTopics(variables[2]);
        topicRows = new Object[topicIdArr.length][];
        for (int i = 0; i < topicRows.length; i++) {
            topicRows[i] = findById(topicIdArr[i], topicAnnounce);
        }
        int[] clueIdArr = new int[clueIds.size()];
        for (int i = 0; i < clueIdArr.length; i++) {
            clueIdArr[i] = ((Integer) clueIds.elementAt(i)).intValue();
        }
        clueRows = new Object[clueIds.size()][];
        for (int i = 0; i < clueRows.length; i++) {
            clueRows[i] = findById(clueIdArr[i], clueAnnounce);
        }
        int[] resIdArr = new int[resIds.size()];
        for (int i = 0; i < resIdArr.length; i++) {
            resIdArr[i] = ((Integer) resIds.elementAt(i)).intValue();
        }
        resRows = new Object[resIds.size()][];
        for (int i = 0; i < resRows.length; i++) {
            resRows[i] = findById(resIdArr[i], resAnnounce);
        }
        refreshRoleList();
    }
    private boolean dialogActive = false;

    /**
     * Pausing also stops music; showNotify only resumes the loop.
     */
    protected final void hideNotify() {
        paused = true;
        Main20100827124251234.stopMusic();
    }

    protected final void showNotify() {
        paused = false;
    }
    private String[] inputBuffer = new String[1];

    /**
     * Opcode 26: jump to the task whose id follows.
     */
    private void gotoScript() {
        short nextTaskId = readScriptShort();
        gotoTask(nextTaskId);
    }

    /**
     * Leaves any conditional block, resets to the start of the script and skips to the task's
     * body; the script runs from there on the next updateFrame. Exceptions are swallowed, so a
     * failed jump leaves the stream where the reset left it.
     */
    private void gotoTask(int task) {
        try {
            resumeScript();
            scriptWaiting = false;
            scriptRunning = true;
            scriptStream.reset();
            scriptStream.skip(taskOffsets[task]);
        } catch (Exception e) {
        }
    }

    /**
     * Every key hides a toast. While a fade locks input nothing else changes; otherwise the code
     * is stored and key 5 counts as FIRE.
     */
    public final void keyPressed(int keyCode) {
        toastMessage = null;
        if (!inputLocked) {
            int gameAction = getGameAction(keyCode);
            lastKey = keyCode;
            if (keyCode == KEY_NUM5) {
                action = Canvas.FIRE;
            } else {
                mapKeyToAction(gameAction);
            }
        }
    }

    /**
     * Releasing any key clears the direction; lastKey is left for resetKeys.
     */
    public final void keyReleased(int i) {
        action = 0;
    }
    private int textOffset;
    private int browseOffset;

    private String[] dialogLines;
    private boolean inputLocked;

    /**
     * Each frame: clear, draw the screen for screenMode, draw any fade over it, clear keys, draw
     * the toast on top, then copy the offscreen buffer to the display when one is used.
     */
    public final void paint(Graphics g) {
        canvasGraphics = g;
        screenGraphics = g;
        // On large devices all pages draw into the offscreen buffer; screenGraphics keeps the
        // display.
        g = useOffscreen ? (canvasGraphics = offscreen.getGraphics()) : g;
        canvasGraphics.setFont(font);
        clearScreen();
        // While a fade runs, keys are cleared before the pages see them.
        if (fadeState != 0) {
            resetKeys();
        }
        switch (screenMode) {
            case 0:
                drawSplash();
                break;
            case 1:
                drawTitleScreen();
                break;
            case 2:
                drawLoading();
                break;
            case 3:
                updateFrame();
                break;
            case 4:
                drawHelpPage();
                break;
            case 5:
                drawAboutPage();
                break;
        }
        updateFade();
        resetKeys();
        drawToast();
        if (useOffscreen) {
            g = screenGraphics;
            // During the first splash phase the frame image is left out, so the white fill drawn
            // by drawSplash shows around the buffer.
            if (screenMode != 0 || splashPhase != 0) {
                g.drawImage(rectImage, 0, 0, 0);
            }
            // Centres the 176x208 buffer in the frame: a 240-wide frame gives x = 32.
            int x = rectImage.getWidth() - 176 >> 1;
            int y = rectImage.getHeight() - 208 >> 1;
            g.drawImage(offscreen, x, y, 0);
        }
        // Paints a 16 px black band starting at deviceHeight.
        fillRect(g, 0, deviceHeight, deviceWidth, 16, 0);
        if (finishSplash) {
            splashPhase = 1;
            finishSplash = false;
        }
    }

    /**
     * Skipped during a fade so the fade layers build on the last frame. setColor uses the low 24
     * bits, so -1 is white.
     */
    private void clearScreen() {
        if (fadeState == 0) {
            fillRect(canvasGraphics, 0, 0, screenWidth, screenHeight, -1);
        }
    }

    /**
     * Runs opcodes until one stops the script: dialog, choice, a page that waits, or the script's
     * end. A waiting script then draws the page for taskId; otherwise an active dialog is typed
     * out.
     */
    private void updateFrame() {
        drawSceneView();
        while (scriptRunning) {
            if (!inBlock) {
                runOpcode(readScriptByte());
                continue;
            }
            byte op = readScriptByte();
            // -1 marks the end of a conditional block; reading goes back to the main script.
            if (op == -1) {
                resumeScript();
                continue;
            }
            runOpcode(op);
        }
        if (scriptWaiting) {
            // These pages show the UI bar at the top; the map draws its own later and the others
            // have none.
            switch (taskId) {
                case 0:
                case 1:
                case 2:
                case 4:
                case 5:
                case 6:
                case 10:
                case 11:
                case 13:
                case 14:
                    drawImageAt(uiImages[15], 0, 0, 0, canvasGraphics);
                    break;
                default:
                    break;
            }
            switch (taskId) {
                case 0:
                    updateTopBar();
                    break;
                case 1:
                    updateExitConfirm();
                    break;
                case 2:
                    drawMainMenu();
                    break;
                case 3:
                    drawRolePage();
                    break;
                case 4:
                    drawGoodsPage();
                    break;
                case 5:
                    updateClueMenu();
                    break;
                case 6:
                    updateRoleMenu();
                    break;
                case 10:
                    updateSubSceneMenu();
                    break;
                case 11:
                    drawSceneMap();
                    break;
                case 12:
                    updateChoice();
                    break;
                case 13:
                    drawPhonePage();
                    break;
                case 14:
                    drawDialPage();
                    break;
                case 15:
                    drawInputPage();
                    break;
                case 16:
                    drawSend();
                    break;
                case 17:
                    drawSaveConfirm();
                    break;
                case 18:
                    drawGuidePage();
                    break;
                default:
                    break;
            }
        } else if (dialogActive) {
            drawDialog();
        }
    }

    /**
     * Operands follow each opcode and are read by its handler, so each handler must read exactly
     * its own operands to keep the stream aligned.
     */
    private void runOpcode(int op) {
        switch (op) {
            case 2:
                announceScene();
                break;
            case 3:
                announceRole();
                break;
            case 4:
                announceTopic();
                break;
            case 5:
                announceClue();
                break;
            case 6:
                announceRes();
                break;
            case 7:
                setDate();
                break;
            case 8:
                addToVariable();
                break;
            case 9:
                setFadeIn();
                break;
            case 10:
                fadeOut();
                break;
            case 11:
                loadPicture();
                break;
            case 12:
                setDialog();
                break;
            case 13:
                setDialogView();
                break;
            case 14:
                defer();
                break;
            case 15:
                addScene();
                break;
            case 16:
                addLinkedScene();
                break;
            case 17:
                removeScene();
                break;
            case 18:
                addSceneRole();
                break;
            case 19:
                removeRole();
                break;
            case 20:
                addTopic();
                break;
            case 21:
                removeTopic();
                break;
            case 22:
                addClue();
                break;
            case 23:
                removeClue();
                break;
            case 24:
                addResource();
                break;
            case 25:
                removeResource();
                break;
            case 26:
                gotoScript();
                break;
            case 27:
                opSetChoice();
                break;
            case 28:
            case 44:
                break;
            case 29:
                askInput();
                break;
            case 30:
                setVariable();
                break;
            case 31:
                addVariable();
                break;
            case 32:
                subtractVariable();
                break;
            case 33:
                // Tests run outside a condition are evaluated and discarded, but still consume
                // their operands.
                compareVarBigger();
                break;
            case 34:
                compareVarSmaller();
                break;
            case 35:
                compareVarEqualConst();
                break;
            case 36:
                isVariableOdd();
                break;
            case 37:
                copyVariable();
                break;
            case 38:
                clearVarsTail();
                break;
            case 39:
                playSound();
                break;
            case 40:
                stopSound();
                break;
            case 41:
                resetGame();
                break;
            case 42:
                download();
                break;
            case 49:
                addItem();
                break;
            case 50:
                addTopicId();
                break;
            case 51:
                // Opcode 51: runs the arrival task of the current scene (index 4 of its record).
                gotoTask(((Integer) findById(variables[1], sceneAnnounce)[4]).intValue());
                break;
            case 52: {
                // Opcode 52: covers the screen in black, then moves to the target scene in
                // updateFade's action 2.
                short target = readScriptShort();
                startFade(0, false, 2);
                pendingGoto = target;
                scriptRunning = false;
                scriptWaiting = true;
                break;
            }
            case 53:
                sceneImage = null;
                sceneImage = loadBackground(readScriptShort());
                break;
            // moveDisabled stays set until the player picks the move tab in updateTopBar. While it
            // is set, opcode 55 skips the sub-scene list.
            case 54:
                moveDisabled = true;
                break;
            case 55:
                if (!moveDisabled) {
                    setTask(10);
                }
                scriptRunning = false;
                scriptWaiting = true;
                break;
            case 56: {
                // Opcode 56: flag slot and message. The page appears only if that flag is still
                // unsent; otherwise the script continues.
                flagIndex = readScriptShort();
                String text = readScriptString();
                if (isSmsUnsent()) {
                    t2 = null;
                    sendMessages = Main20100827124251234.wrapText(text, screenWidth - 10, font);
                    setTask(16);
                    scriptRunning = false;
                    scriptWaiting = true;
                    sendPending = false;
                    sendError = false;
                }
                break;
            }
            case 57:
                scriptRunning = false;
                scriptWaiting = true;
                setTask(17);
                break;
            case 101:
                runConditions();
                break;
            default:
                resetVars();
                break;
        }
    }

    private int choiceColor;

    /**
     * Leaves a conditional block if one is active. Calling it with no block open only clears
     * inBlock.
     */
    private void resumeScript() {
        inBlock = false;
        if (savedStream != null) {
            scriptStream = savedStream;
            savedStream = null;
        }
    }

    private String[] sendMessages;

    /**
     * Record layout: id, short label (index 1) shown for sub-scenes and on the map, long label
     * (index 2) shown for the parent scene in the sub-scene list, position id, and the arrival
     * task (index 4).
     */
    private void announceScene() {
        short sceneId = readScriptShort();
        String shortLabel = readScriptString();
        String longLabel = readScriptString();
        short posId = readScriptShort();
        short taskId = readScriptShort();
        Object[] data = {new Integer(sceneId), shortLabel, longLabel, new Integer(posId), new Integer(taskId)};
        sceneAnnounce.addElement(data);
    }

    /**
     * Opcode 27: count, colour code, speaker role (none if no such role), prompt, then per choice
     * an ignored byte, its text and its target task. Code 2 becomes -1, which setColor draws as
     * white.
     */
    private void opSetChoice() {
        short count = readScriptShort();
        choiceColor = readScriptShort();
        short roleId = readScriptShort();
        choiceText = readScriptString();
        if (choiceColor == 1) {
            choiceColor = 0;
        } else if (choiceColor == 2) {
            choiceColor = -1;
        } else if (choiceColor == 3) {
            choiceColor = 0xff0000;
        }
        Object[] role = findById(roleId, roleAnnounce);
        speakerName = role != null ? role[1].toString() : null;
        choiceTargets = new int[count];
        String[] choices = new String[count];
        for (int i = 0; i < count; ++i) {
            readScriptByte();
            choices[i] = readScriptString();
            choiceTargets[i] = readScriptShort();
        }
        setOptions(choices);
        scriptRunning = false;
        scriptWaiting = true;
        setTask(12);
        variables[3] = 0;
        variables[4] = 0;
        variables[5] = 0;
    }
    private int[] choiceTargets;
    private String choiceText;

    /**
     * Options start two font heights lower than other lists so the prompt fits above them; confirm
     * jumps to the chosen entry's target task.
     */
    private void updateChoice() {
        drawOptionList("", true, canvasGraphics.getFont().getHeight() << 1, false);
        drawOutlinedText(choiceText, canvasGraphics, screenHeight / 5 + 10, 0);
        if (speakerName != null) {
            int dialogHeight = uiImages[2].getHeight();
            Image labelUI = uiImages[10];
            dialogHeight += labelUI.getHeight();
            dialogHeight = screenHeight - dialogHeight;
            drawImageAt(labelUI, 0, dialogHeight, 0, canvasGraphics);
            drawColoredText(canvasGraphics, 2, dialogHeight, 0, speakerName);
        }
        if (action == Canvas.FIRE || lastKey == -6) {
            int n = selectedRow + scrollOffset;
            gotoTask(choiceTargets[n]);
        }
    }

    /**
     * Draws the date from slots 6 to 8 over the timebar image, each number padded to two digits: 9
     * becomes "09".
     */
    private void drawDate() {
        byte month = variables[6];
        byte day = variables[7];
        byte time = variables[8];
        calendar.set(Calendar.MONTH, month - 1);//months start from 0
        calendar.set(Calendar.DATE, day);
        calendar.set(Calendar.HOUR_OF_DAY, time);
        calendar.get(Calendar.AM_PM);
        drawImageAt(uiImages[14], 98, 8, 0, canvasGraphics);
        drawNumber((time < 10 ? "0" : "") + time, 143, 12);
        drawNumber((day < 10 ? "0" : "") + day, 121, 12);
        drawNumber((month < 10 ? "0" : "") + month, 101, 12);
    }

    // moves the game clock three hours ahead
    private void advanceTime() {
        // Example: 31 January at 23:00 becomes 1 February at 02:00, since Calendar carries the day
        // and month.
        byte month = variables[6];
        byte day = variables[7];
        byte time = variables[8];
        calendar.set(Calendar.MONTH, month - 1);
        calendar.set(Calendar.DATE, day);
        calendar.set(Calendar.HOUR_OF_DAY, time);
        Date date = calendar.getTime();
        date.setTime(date.getTime() + 10800000L);
        calendar.setTime(date);
        int newMonth = calendar.get(Calendar.MONTH) + 1;
        int newDay = calendar.get(Calendar.DATE);
        int newHour = calendar.get(Calendar.HOUR_OF_DAY);
        variables[6] = (byte) newMonth;
        variables[7] = (byte) newDay;
        variables[8] = (byte) newHour;
    }

    /**
     * Number is a strip of ten digit cells. For each digit the clip keeps one cell and the strip
     * is shifted left by digit times the cell width: with 7 px cells, a 9 at x 128 draws the strip
     * at 65.
     */
    private void drawNumber(String text, int x, int y) {
        Image image = uiImages[9];
        int digitWidth = image.getWidth() / "0123456789".length();
        int height = image.getHeight();
        for (int i = 0; i < text.length(); i++) {
            canvasGraphics.setClip(x, y, digitWidth, height);
            drawImageAt(image, x - "0123456789".indexOf(text.charAt(i)) * digitWidth, y, 0, canvasGraphics);
            x += digitWidth;
        }
        canvasGraphics.setClip(0, 0, screenWidth, screenHeight);
    }
    private String[] wrappedLines;
    private byte[] saveData;

    private String[] subSceneNames;
    private String toastMessage;

    /**
     * The map lists every non-linked scene; the cursor starts on the current scene, or on its
     * parent when the player is in a sub-scene.
     */
    private void loadSceneChoices() {
        mapIndex = 0;
        Vector mapScenes = new Vector();
        RoleData scene = findScene(variables[1]);
        RoleData current = scene.linked ? findScene(scene.stage) : scene;
        for (int i = 0; i < scenes.size(); i++) {
            scene = (RoleData) scenes.elementAt(i);
            if (!scene.linked) {
                mapScenes.addElement(new Integer(scene.id));
            }
        }
        Object[] record = null;
        sceneNames = new String[mapScenes.size()];
        sceneIds = new int[mapScenes.size()];
        for (int i = 0; i < mapScenes.size(); ++i) {
            sceneIds[i] = ((Integer) mapScenes.elementAt(i)).intValue();
            record = findById(sceneIds[i], sceneAnnounce);
            sceneNames[i] = record[1].toString();
        }
        for (int i = 0; i < sceneIds.length; ++i) {
            if (sceneIds[i] == current.id) {
                mapIndex = i;
                break;
            }
        }
    }

    /**
     * Map page: red marker on the current scene (or its parent), blue on the others, a hand on the
     * cursor. A direction moves to the nearest scene, back returns to the sub-scene list, and
     * confirm on another scene fades there.
     */
    private void drawSceneMap() {
        clearScreen();
        Image map = uiImages[4];
        Image blueRect = uiImages[1];
        Image redRect = uiImages[11];
        canvasGraphics.drawImage(map, 0, 31, 0);
        RoleData current = findScene(variables[1]);
        if (current.linked) {
            current = findScene(current.stage);
        }
        for (int i = 0; i < sceneIds.length; i++) {
            if (sceneIds[i] == current.id) {
                canvasGraphics.drawImage(redRect, hotspotPositions[sceneIds[i]][0], hotspotPositions[sceneIds[i]][1], 0);
                if (i != mapIndex) {
                    continue;
                }
            } else {
                canvasGraphics.drawImage(blueRect, hotspotPositions[sceneIds[i]][0], hotspotPositions[sceneIds[i]][1], 0);
                if (i != mapIndex) {
                    continue;
                }
            }
            drawPointer(canvasGraphics, hotspotPositions[sceneIds[i]][0] - 1, hotspotPositions[sceneIds[i]][1] - 1);
        }
        drawImageAt(uiImages[15], 0, 0, 0, canvasGraphics);
        drawMenuButton(uiImages[5], menuLabels, "进入", 0, screenHeight - buttonHeight, canvasGraphics, 0);
        drawBack(true);
        String name = sceneNames[mapIndex];
        drawColoredText(canvasGraphics, 15, 5, 0xffffff, name);
        drawDate();
        // Confirm on the current scene shows a toast and stays.
        if (action != Canvas.FIRE && lastKey != -6) {
            if (action != Canvas.RIGHT && action != Canvas.LEFT && action != Canvas.UP && action != Canvas.DOWN) {
                if (lastKey == -7) {
                    setTask(10);
                }
            } else {
                mapIndex = findNearestHotspot();
            }
        } else if (sceneIds[mapIndex] == current.id) {
            showToast("无法进入当前所在场景");
        } else {
            startFade(0, false, 2);
            pendingGoto = sceneIds[mapIndex];
        }
    }

    /**
     * In a sub-scene, the list is the parent first, then the parent's other sub-scenes; in a
     * parent, it is its sub-scenes. The last entry is always the leave entry, which opens the map.
     */
    private void loadSubScenes() {
        RoleData current = findScene(variables[1]);
        hasParent = current.linked;
        Vector ids = new Vector();
        if (hasParent) {
            int parentId = current.stage;
            ids.addElement(new Integer(parentId));
            for (int i = 0; i < scenes.size(); i++) {
                RoleData scene = (RoleData) scenes.elementAt(i);
                if (scene.id != current.id && scene.linked && scene.stage == parentId) {
                    ids.addElement(new Integer(scene.id));
                }
            }
        } else {
            for (int i = 0; i < scenes.size(); i++) {
                RoleData scene = (RoleData) scenes.elementAt(i);
                if (scene.id != current.id && scene.linked && scene.stage == current.id) {
                    ids.addElement(new Integer(scene.id));
                }
            }
        }
        subSceneNames = new String[ids.size() + 1];
        subSceneNames[subSceneNames.length - 1] = "离开";
        subSceneInfo = new Object[ids.size()][];
        for (int i = 0; i < ids.size(); i++) {
            int id = ((Integer) ids.elementAt(i)).intValue();
            RoleData scene = findScene(id);
            subSceneInfo[i] = findById(id, sceneAnnounce);
            // Sub-scenes show their short label and the parent its long label.
            if (scene.linked) {
                subSceneNames[i] = subSceneInfo[i][1].toString();
            } else {
                subSceneNames[i] = subSceneInfo[i][2].toString();
            }
        }
        setOptions(subSceneNames);
    }

    /**
     * Every list change resets the cursor to the first row with no scroll.
     */
    private void setOptions(String[] options) {
        this.options = options;
        selectedRow = 0;
        scrollOffset = 0;
    }

    /**
     * Four black copies offset one pixel diagonally, then the white text on top, give the outline.
     */
    private static void drawOutlinedText(String text, Graphics g, int y, int offsetX) {
        drawCenteredText(text, g, y - 1, 0, offsetX - 1);
        drawCenteredText(text, g, y + 1, 0, offsetX + 1);
        drawCenteredText(text, g, y - 1, 0, offsetX + 1);
        drawCenteredText(text, g, y + 1, 0, offsetX - 1);
        drawCenteredText(text, g, y, 0xffffff, offsetX);
    }

    /**
     * Centres on screenWidth, then shifts by offsetX.
     */
    private static void drawCenteredText(String text, Graphics g, int drawY, int color, int offsetX) {
        int startX = (screenWidth >> 1) - (g.getFont().stringWidth(text) >> 1) + offsetX;
        drawColoredText(g, startX, drawY, color, text);
    }

    /**
     * Shorter than maxVisibleItems: the cursor moves within the list and stops at its ends.
     * Otherwise four rows show and the window scrolls when the cursor passes an edge. Rows start
     * at a fifth of the screen plus 10 plus startY.
     */
    private void drawOptionList(String emptyMessage, boolean drawArrow, int startY, boolean drawScrollHint) {
        if (options == null || options.length == 0) {
            drawOutlinedText(emptyMessage, canvasGraphics, screenHeight >> 1, 0);
            return;
        }
        Image itemBg = uiImages[13];
        int listTop = screenHeight / 5 + 10 + startY;
        if (options.length < maxVisibleItems) {
            for (int i = 0; i < options.length; ++i) {
                drawOutlinedText(options[i], canvasGraphics, listTop + itemBg.getHeight() * i + 1, 1);
                if (selectedRow + scrollOffset == i) {
                    drawPointerAt(listTop + itemBg.getHeight() * i, drawArrow);
                }
            }
            if (action == Canvas.DOWN) {
                selectedRow++;
                if (selectedRow >= options.length) {
                    selectedRow--;
                }
            } else if (action == Canvas.UP) {
                selectedRow--;
                if (selectedRow < 0) {
                    selectedRow++;
                }
            }
        } else {
            Image arrow = uiImages[16];
            if (action == Canvas.DOWN) {
                selectedRow++;
                if (selectedRow >= maxVisibleItems) {
                    selectedRow--;
                    // With 6 entries, DOWN from row 3 at offset 0 raises the offset to 1, then 2;
                    // at offset 2 row 3 is the last entry, so further DOWN changes nothing.
                    if (scrollOffset + selectedRow < options.length - 1) {
                        scrollOffset++;
                    }
                }
            } else if (action == Canvas.UP) {
                // UP at the top row scrolls up instead, stopping at offset 0.
                if (selectedRow == 0) {
                    scrollOffset--;
                    if (scrollOffset < 0) {
                        scrollOffset++;
                    }
                } else {
                    selectedRow--;
                }
            }

            if (scrollOffset == 0) {
                for (int i = 0; i < maxVisibleItems; ++i) {
                    drawOutlinedText(options[i], canvasGraphics, listTop + itemBg.getHeight() * i + 1, 1);
                    if (selectedRow == i) {
                        drawPointerAt(listTop + itemBg.getHeight() * i, drawArrow);
                    }
                }
            } else {
                for (int i = scrollOffset; i < scrollOffset + maxVisibleItems; ++i) {
                    drawOutlinedText(options[i], canvasGraphics, listTop + (i - scrollOffset) * itemBg.getHeight() + 1, 1);
                }
                drawPointerAt(listTop + selectedRow * itemBg.getHeight(), drawArrow);
            }
            // UpDownArrow holds both arrows: the top half is clipped in as the up hint when not on
            // the first entry, and the bottom half, shifted up by half its height, as the down
            // hint when not on the last.
            if (drawScrollHint) {
                if (selectedRow + scrollOffset != 0) {
                    int arrowVisibleHeight = arrow.getHeight() >> 1;
                    canvasGraphics.setClip((screenWidth << 2) / 5, itemBg.getHeight() + 25, arrow.getWidth(), arrowVisibleHeight);
                    drawImageAt(arrow, (screenWidth << 2) / 5, itemBg.getHeight() + 25, 0, canvasGraphics);
                    canvasGraphics.setClip(0, 0, screenWidth, screenHeight);
                }
                if (selectedRow + scrollOffset != options.length - 1) {
                    int arrowVisibleHeight = arrow.getHeight() >> 1;
                    canvasGraphics.setClip((screenWidth << 2) / 5, itemBg.getHeight() * maxVisibleItems + 45, arrow.getWidth(), arrowVisibleHeight);
                    drawImageAt(arrow, (screenWidth << 2) / 5, itemBg.getHeight() * maxVisibleItems + 45 - arrowVisibleHeight, 0, canvasGraphics);
                    canvasGraphics.setClip(0, 0, screenWidth, screenHeight);
                }
            }
        }
    }

    /**
     * The hand sits 10 px right and below the given point.
     */
    private void drawPointer(Graphics g, int x, int y) {
        drawImageAt(uiImages[3], x + 10, y + 10, 0, g);
    }

    private static void fillRect(Graphics g, int x, int y, int width, int height, int color) {
        g.setColor(color);
        g.fillRect(x, y, width, height);
    }

    private static void drawColoredText(Graphics g, int x, int y, int color, String text) {
        g.setColor(color);
        g.drawString(text, x, y, 0);
    }

    private static void drawImageAt(Image image, int x, int y, int anchor, Graphics g) {
        g.drawImage(image, x, y, anchor);
    }

    private static void drawImageCentered(Image image, Graphics g) {
        int imageWidth = image.getWidth();
        int imageHeight = image.getHeight();
        drawImageAt(image, (screenWidth >> 1) - (imageWidth >> 1), (screenHeight >> 1) - (imageHeight >> 1), 0, g);
    }

    /**
     * image is a vertical strip with one frame per label; the frame is the index of labelText, or
     * 0 if absent. A 220 px strip with 11 labels has 20 px frames, so frame 7 is drawn 140 px up
     * inside a 20 px clip.
     */
    private static void drawMenuButton(Image image, String[] labels, String labelText, int x, int y, Graphics g, int anchor) {
        buttonWidth = image.getWidth();
        buttonHeight = image.getHeight() / labels.length;
        int frame;
        for (frame = 0; frame < labels.length; frame++) {
            if (labelText.equals(labels[frame])) {
                break;
            }
        }
        if (frame >= labels.length) {
            frame = 0;
        }

        g.setClip(x, y, buttonWidth, buttonHeight);
        g.drawImage(image, x, y - frame * buttonHeight, anchor);
        g.setClip(0, 0, screenWidth, screenHeight);
    }

    /**
     * Draws the menu label at the bottom left; true picks the pressed strip.
     */
    private void drawMenuLabel(boolean noMenuMain) {
        drawMenuButton(noMenuMain ? uiImages[5] : uiImages[6], menuLabels, "菜单", 0, screenHeight - buttonHeight, canvasGraphics, 0);
    }

    /**
     * The tab buttons sit at fixed x positions on the 176-wide layout.
     */
    private void drawInvestigateTab(boolean active) {
        drawMenuButton(active ? uiImages[7] : uiImages[8], tabLabels, "调查", 6, 7, canvasGraphics, 0);
    }

    private void drawMoveTab(boolean active) {
        drawMenuButton(active ? uiImages[7] : uiImages[8], tabLabels, "移动", 51, 7, canvasGraphics, 0);
    }

    private void drawTalkTab(boolean active) {
        drawMenuButton(active ? uiImages[7] : uiImages[8], tabLabels, "交谈", 8, 7, canvasGraphics, 0);
    }

    private void drawNoteTab(boolean active) {
        drawMenuButton(active ? uiImages[7] : uiImages[8], tabLabels, "笔记", 68, 7, canvasGraphics, 0);
    }

    private void drawItemTab(boolean active) {
        drawMenuButton(active ? uiImages[7] : uiImages[8], tabLabels, "物品", 128, 7, canvasGraphics, 0);
    }

    private void drawConfirm(boolean active) {
        // Sets buttonHeight from the bottom strip first, so the confirm button lands at the bottom
        // edge whatever was drawn before it.
        buttonHeight = uiImages[5].getHeight() / menuLabels.length;
        drawMenuButton(active ? uiImages[5] : uiImages[6], menuLabels, "确定", 0, screenHeight - buttonHeight * 1, canvasGraphics, 0);
    }

    /**
     * Placed two button heights up at the right edge, using the buttonWidth and buttonHeight left
     * by the previous button.
     */
    private void drawConfirmRight(boolean active) {
        drawMenuButton(active ? uiImages[5] : uiImages[6], menuLabels, "确定", screenWidth - buttonWidth, screenHeight - buttonHeight * 2, canvasGraphics, 0);
    }

    private void drawBack(boolean active) {
        buttonWidth = uiImages[5].getWidth();
        drawMenuButton(active ? uiImages[5] : uiImages[6], menuLabels, "返回", screenWidth - buttonWidth, screenHeight - buttonHeight * 1, canvasGraphics, 0);
    }

    private void drawExit(boolean active) {
        buttonWidth = uiImages[5].getWidth();
        drawMenuButton(active ? uiImages[5] : uiImages[6], menuLabels, "退出", screenWidth - buttonWidth, screenHeight - buttonHeight, canvasGraphics, 0);
    }

    /**
     * Confirm on the last entry opens the map (task 11); on any other entry it fades to that
     * scene. Back returns to the top bar.
     */
    private void updateSubSceneMenu() {
        drawOptionList("", true, 0, true);
        buttonWidth = uiImages[5].getWidth();
        drawConfirm(true);
        drawBack(true);
        if (action == Canvas.FIRE || lastKey == -6) {
            if (selectedRow + scrollOffset == subSceneNames.length - 1) {
                setTask(11);
            } else {
                int index = selectedRow + scrollOffset;
                int sceneId = ((Integer) subSceneInfo[index][0]).intValue();
                startFade(0, false, 2);
                pendingGoto = sceneId;
            }
        }
        if (lastKey == -7) {
            setTask(0);
        }
    }

    /**
     * Role page tabs: 0 topics, 1 notes, 2 items, cycled with LEFT/RIGHT. Picking a topic or note
     * stores its id in slot 4 or 5 and runs pendingTarget. Picking an item first shows it; a
     * second confirm stores its id in slot 3 and runs pendingTarget.
     */
    private void updateRoleMenu() {
        // Tab buttons show which of the three tabs is active.
        if (roleTab == 0) {
            drawTalkTab(true);
            drawNoteTab(false);
            drawItemTab(false);
        } else if (roleTab == 1) {
            drawTalkTab(false);
            drawNoteTab(true);
            drawItemTab(false);
        } else if (roleTab == 2) {
            drawTalkTab(false);
            drawNoteTab(false);
            drawItemTab(true);
        }
        buttonWidth = uiImages[5].getWidth();
        drawConfirm(true);
        drawBack(true);
        if (!showingItem) {
            // Back returns to the role list and clears the item, topic and clue slots.
            if (lastKey == -7) {
                setTask(3);
                variables[3] = 0;
                variables[4] = 0;
                variables[5] = 0;
            } else if (action == Canvas.FIRE || lastKey == -6) {
                if (options != null && options.length > 0) {
                    if (roleTab == 0) {
                        int n = selectedRow + scrollOffset;
                        Object[] data = topicRows[n];
                        int id = ((Integer) data[0]).intValue();
                        variables[4] = (byte) id;
                        gotoTask(pendingTarget);
                    } else if (roleTab == 1) {
                        int n = selectedRow + scrollOffset;
                        Object[] data = clueRows[n];
                        int id = ((Integer) data[0]).intValue();
                        variables[5] = (byte) id;
                        gotoTask(pendingTarget);
                    } else if (roleTab == 2) {
                        if (resRows.length != 0) {
                            int n = selectedRow + scrollOffset;
                            Object[] data = resRows[n];
                            portrait = loadPortrait(((Integer) data[2]).intValue());
                            itemText = data[3].toString();
                            showingItem = true;
                        }
                    }
                }
            } else if (action == Canvas.RIGHT) {
                roleTab++;
                if (roleTab > 2) {
                    roleTab = 0;
                }
                refreshRoleList();
            } else if (action == Canvas.LEFT) {
                roleTab--;
                if (roleTab < 0) {
                    roleTab = 2;
                }
                refreshRoleList();
            }
            if (roleTab == 0) {
                drawOptionList("没有话题", true, 0, true);
            } else if (roleTab == 1) {
                drawOptionList("没有笔记", true, 0, true);
            } else if (roleTab == 2) {
                drawOptionList("没有物品", true, 0, true);
            }
        } else {
            if (portrait != null) {
                drawImageCentered(portrait, canvasGraphics);
            }
            if (itemText != null) {
                drawOutlinedText(itemText, canvasGraphics, screenHeight - (canvasGraphics.getFont().getHeight() << 1), 0);
            }
            if (lastKey == -7) {
                showingItem = false;
                portrait = null;
            } else if (action == Canvas.FIRE || lastKey == -6) {
                // The same row as the one shown picks the item whose id goes into slot 3.
                int n = selectedRow + scrollOffset;
                Object[] data = resRows[n];
                variables[3] = (byte) ((Integer) data[0]).intValue();
                gotoTask(pendingTarget);
            }
        }
    }

    /**
     * Rebuilds option names for the active tab from the rows loadRoleTabs made; closes any item
     * detail view.
     */
    private void refreshRoleList() {
        String[] choices = null;
        if (roleTab == 0) {
            choices = new String[topicRows.length];
            for (int i = 0; i < choices.length; ++i) {
                choices[i] = topicRows[i][1].toString();
            }
        } else if (roleTab == 1) {
            choices = new String[clueRows.length];
            for (int i = 0; i < choices.length; ++i) {
                choices[i] = clueRows[i][1].toString();
            }
        } else if (roleTab == 2) {
            choices = new String[resRows.length];
            for (int i = 0; i < choices.length; ++i) {
                choices[i] = resRows[i][1].toString();
            }
        }
        setOptions(choices);
        showingItem = false;
    }

    /**
     * Reads the save in the order saveState writes it: 50 variable bytes, the scenes, held items,
     * clues, topics and the dialog animation. saveData is cleared in any case, and the method
     * returns true whenever a save was present, even if reading stopped on an IOException.
     */
    private boolean restoreState() {
        boolean loaded;
        if (saveData == null) {
            loaded = false;
        } else {
            try {
                // The scene list is replaced, not merged.
                scenes.removeAllElements();
                DataInputStream in = new DataInputStream(new ByteArrayInputStream(saveData));
                variables = Main20100827124251234.readFully(in, 50);
                int sceneCount = in.readInt();
                for (int i = 0; i < sceneCount; i++) {
                    RoleData scene = new RoleData();
                    scene.fromBytes(Main20100827124251234.readFully(in, in.readInt()));
                    scenes.addElement(scene);
                }
                // The id vectors must exist already, which initState ensures before a restore fade
                // runs.
                resIds.removeAllElements();
                int resCount = in.readInt();
                for (int i = 0; i < resCount; i++) {
                    Integer value = new Integer(in.readShort());
                    resIds.addElement(value);
                }
                clueIds.removeAllElements();
                int clueCount = in.readInt();
                for (int i = 0; i < clueCount; i++) {
                    Integer value = new Integer(in.readShort());
                    clueIds.addElement(value);
                }
                topicIds.removeAllElements();
                int topicCount = in.readInt();
                for (int i = 0; i < topicCount; i++) {
                    Integer value = new Integer(in.readShort());
                    topicIds.addElement(value);
                }
                int viewIndex = in.readInt();
                if (viewIndex != -1) {
                    int viewFrame = in.readInt();
                    dialogView = new Animation();
                    dialogView.load(viewIndex, dialogStream);
                    dialogView.setFrame(viewFrame);
                }
            } catch (IOException e) {
                e.printStackTrace();
            } finally {
                saveData = null;
            }
            loaded = true;
        }
        return loaded;
    }

    /**
     * Layout: 50 raw variable bytes; an int scene count, each scene as an int length and its
     * bytes; then, for items, clues and topics, an int count and one short per id; then the
     * animation index and frame, or -1 for none.
     */
    private void saveState() {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(baos);
        try {
            out.write(variables);
            int size = scenes.size();
            out.writeInt(size);
            for (int i = 0; i < size; i++) {
                byte[] data = ((RoleData) scenes.elementAt(i)).toBytes();
                out.writeInt(data.length);
                out.write(data);
            }
            out.writeInt(resIds.size());
            for (int i = 0; i < resIds.size(); i++) {
                out.writeShort(((Integer) resIds.elementAt(i)).intValue());
            }
            out.writeInt(clueIds.size());
            for (int i = 0; i < clueIds.size(); i++) {
                out.writeShort(((Integer) clueIds.elementAt(i)).intValue());
            }
            out.writeInt(topicIds.size());
            for (int i = 0; i < topicIds.size(); i++) {
                out.writeShort(((Integer) topicIds.elementAt(i)).intValue());
            }
            if (dialogView == null) {
                out.writeInt(-1);
            } else {
                out.writeInt(dialogView.getIndex());
                out.writeInt(dialogView.getFrame());
            }
            out.flush();
            baos.flush();
            Main20100827124251234.saveData(baos.toByteArray());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Prepares the page's data before switching to it, so the page finds its list ready. Task 0
     * also stops the script and clears slots 3 to 5; task 18 starts the guide at step 1, or at
     * step 2 when the counter is 2.
     */
    private void setTask(int taskId) {
        switch (taskId) {
            case 0:
                actionToggle = 0;
                scriptRunning = false;
                scriptWaiting = true;
                variables[3] = 0;
                variables[4] = 0;
                variables[5] = 0;
                break;
            case 1:
                setOptions(new String[]{"离开游戏"});
                menuToggle = 1;
                break;
            case 2:
                subMenu = 0;
                menuCursor = 0;
                break;
            case 3:
                loadRoles();
                break;
            case 4:
                loadGoods();
                break;
            case 5:
                loadClueMenu();
                break;
            case 6:
                loadRoleTabs();
                break;
            case 10:
                loadSubScenes();
                break;
            case 11:
                loadSceneChoices();
                break;
            case 13:
                setOptions(new String[]{"拍照", "拨号"});
                break;
            case 14:
                loadPhoneList();
                break;
            case 15:
                scriptRunning = false;
                scriptWaiting = true;
                break;
            case 18:
                guideLines = Main20100827124251234.wrapText("\u8ba2\u9605\u653b\u7565\u9700\u53d1\u9001\u4e24\u6761\u77ed\u4fe1,\u6bcf\u6761\u8d44\u8d39\u4e00\u5143,\u5171\u4e24\u5143,\u5ba2\u670d\u7535\u8bdd:000-00000000\u3002",
                        screenWidth - 10, font);
                try {
                    if (readCounter() != 2) {
                        guideStep = 1;
                    } else {
                        guideStep = 2;
                        guideTick = 0;
                    }
                } catch (Exception e) {
                }
                guideSending = false;
                guideFailed = false;
                break;
            default:
                break;
        }
        this.taskId = taskId;
    }

    /**
     * Names come from itemAnnounce for each id in topicIds, with the ids kept in the same order.
     */
    private void loadPhoneList() {
        phoneIds = new int[topicIds.size()];
        String[] names = new String[phoneIds.length];
        for (int i = 0; i < names.length; i++) {
            Object[] data = findById(((Integer) topicIds.elementAt(i)).intValue(), itemAnnounce);
            names[i] = data[1].toString();
            phoneIds[i] = ((Integer) data[0]).intValue();
        }
        setOptions(names);
    }

    /**
     * Phone menu: row 0 runs script task 5 and row 1 opens the dial list. Back sets taskId
     * directly, so the main menu returns with its cursor as it was.
     */
    private void drawPhonePage() {
        drawOptionList("", true, 0, true);
        drawConfirm(true);
        drawBack(true);
        if (lastKey == -7) {
            taskId = 2;
        } else if (action == Canvas.FIRE || lastKey == -6) {
            if (selectedRow + scrollOffset == 1) {
                setTask(14);
            } else if (selectedRow + scrollOffset == 0) {
                gotoTask(5);
            }
        }
    }

    /**
     * Dialing stores the phone id in slot 9 and runs script task 4; back returns to the phone
     * menu.
     */
    private void drawDialPage() {
        drawOptionList("没有可拨电话", true, 0, true);
        drawConfirm(true);
        drawBack(true);
        if (lastKey == -7) {
            phoneIds = null;
            setTask(13);
        } else if ((action == Canvas.FIRE || lastKey == -6) && options != null && options.length != 0) {
            variables[9] = (byte) phoneIds[selectedRow + scrollOffset];
            gotoTask(4);
        }
    }

    /**
     * The typed digits show as the only list entry. Each digit key appends one digit; once the
     * length matches the answer it is compared: "1234" resumes the script, while "1235" is cleared
     * and the hint shown as a toast.
     */
    private void drawInputPage() {
        setOptions(inputBuffer);
        drawOptionList("", false, 0, true);
        drawCenteredText(inputPrompt, canvasGraphics, screenHeight - canvasGraphics.getFont().getHeight(), 0xffffff, 0);
        if (lastKey >= KEY_NUM0 && lastKey <= KEY_NUM9) {
            int digit = lastKey - KEY_NUM0;
            inputBuffer[0] = inputBuffer[0] + digit;
            lastKey = 0;
        }
        if (inputBuffer[0].length() == expectedAnswer.length()) {
            if (expectedAnswer.equals(inputBuffer[0])) {
                scriptWaiting = false;
                scriptRunning = true;
            } else {
                inputBuffer[0] = "";
                showToast(wrongHint);
            }
        }
    }

    /**
     * Confirm saves and back skips; either way the script resumes.
     */
    private void drawSaveConfirm() {
        drawBack(true);
        drawConfirm(true);
        drawOutlinedText("存档并覆盖以前的进度？", canvasGraphics, screenHeight >> 1, 0);
        if (action != Canvas.FIRE && lastKey != -6) {
            if (lastKey != -7) {
                return;
            }
        } else {
            saveState();
        }
        scriptRunning = true;
        scriptWaiting = false;
    }

    /**
     * Lines are 5 px further apart than the font height, starting 10 px down; UP and DOWN scroll
     * one line.
     */
    private void drawHelpPage() {
        drawImageAt(pageBackground, 0, 0, 0, canvasGraphics);
        canvasGraphics.setClip(0, 5, screenWidth, screenHeight - 5);
        for (int i = textOffset; i < helpLines.length; i++) {
            drawCenteredText(helpLines[i], canvasGraphics, (i - textOffset) * (canvasGraphics.getFont().getHeight() + 5) + 10, 0xffffff, 0);
        }
        canvasGraphics.setClip(0, 0, screenWidth, screenHeight);
        if (lastKey == -7) {
            screenMode = 1;
        } else if (action == Canvas.UP) {
            textOffset--;
            if (textOffset < 0) {
                textOffset = 0;
            }
        } else if (action == Canvas.DOWN) {
            textOffset++;
            // With 20 lines, textOffset stops at 15.
            if (textOffset > helpLines.length - 5) {
                textOffset = textOffset - 1;
            }
        }
    }

    /**
     * Scrolling stops with the last five lines in view, as on the help page.
     */
    private void drawAboutPage() {
        drawImageAt(pageBackground, 0, 0, 0, canvasGraphics);
        canvasGraphics.setClip(0, 5, screenWidth, screenHeight - 5);
        for (int i = textOffset; i < aboutLines.length; i++) {
            drawCenteredText(aboutLines[i], canvasGraphics, (i - textOffset) * (canvasGraphics.getFont().getHeight() + 5) + 10, 0xffffff, 0);
        }
        canvasGraphics.setClip(0, 0, screenWidth, screenHeight);
        if (lastKey == -7) {
            screenMode = 1;
        } else if (action == Canvas.UP) {
            textOffset--;
            if (textOffset < 0) {
                textOffset = 0;
            }
        } else if (action == Canvas.DOWN) {
            textOffset++;
            if (textOffset > aboutLines.length - 5) {
                textOffset = textOffset - 1;
            }
        }
    }

    /**
     * Sending shows the animated message and starts the guide thread; a failure shows a message
     * whose back key returns to the top bar. Otherwise the step's page is drawn: confirm on step 1
     * starts sending unless the counter is already 2, which moves to step 2.
     */
    private void drawGuidePage() {
        Graphics g = canvasGraphics;
        if (guideSending) {
            sendDots++;
            if (sendDots > 3) {
                sendDots = 0;
            }
            String msg = "发送中";
            for (int i = 0; i < sendDots; ++i) {
                msg += ".";
            }
            drawOutlinedText(msg, g, g.getFont().getHeight() + 2 + screenHeight * 1 / 3, 1);
            startGuideThread();
        } else if (guideFailed) {
            drawOutlinedText("发送失败", g, g.getFont().getHeight() + 2 + screenHeight * 1 / 3, 1);
            drawBack(true);
            if (lastKey == -7) {
                setTask(0);
            }
        } else {
            if (guideStep != 0) {
                if (guideStep == 1) {
                    if (guideLines != null) {
                        int top = uiImages[15].getHeight();
                        for (int i = 0; i < guideLines.length; i++) {
                            drawOutlinedText(guideLines[i], g, (g.getFont().getHeight() + 2) * i + top, 0);
                        }
                    }
                    drawConfirm(true);
                    drawBack(true);
                } else if (guideStep == 3) {
                    drawImageAt(pageBackground, 0, 0, 0, g);
                    g.setClip(0, 5, screenWidth, screenHeight - uiImages[5].getHeight() / menuLabels.length - 10);
                    for (int j = browseOffset; j < wrappedLines.length; j++) {
                        drawCenteredText(wrappedLines[j], g, (j - browseOffset) * (g.getFont().getHeight() + 5) + 10, 0xffffff, 0);
                    }
                    g.setClip(0, 0, screenWidth, screenHeight);
                    if (action == Canvas.UP) {
                        browseOffset--;
                        if (browseOffset < 0) {
                            browseOffset = 0;
                        }
                    } else if (action == Canvas.DOWN) {
                        browseOffset++;
                        // Scrolling stops with the last five lines in view.
                        if (browseOffset > wrappedLines.length - 5) {
                            browseOffset = browseOffset - 1;
                        }
                    }
                    drawBack(true);
                } else if (guideStep == 2) {
                    drawOutlinedText("载入资源中", g, g.getFont().getHeight() + 2 + screenHeight * 1 / 3, 1);
                    // Step 2 lets three frames show the loading message before the text is read,
                    // then moves to the scrolling text.
                    if (guideTick > 2) {
                        loadBrowseText();
                        guideStep = 3;
                    } else {
                        guideTick++;
                    }
                }
            }
            if (lastKey != -6 && action != Canvas.FIRE) {
                if (lastKey == -7) {
                    setTask(0);
                    clearBrowse();
                    action = 0;
                    lastKey = 0;
                }
            } else if (guideStep == 1) {
                try {
                    if (readCounter() != 2) {
                        // Nulling loadThread lets startGuideThread start a fresh thread for this
                        // send.
                        loadThread = null;
                        guideSending = true;
                    } else {
                        guideStep = 2;
                        guideTick = 0;
                    }
                } catch (Exception e) {
                }
            }
        }
    }

    /**
     * Starts one thread per send: later calls do nothing until loadThread is nulled again.
     */
    private void startGuideThread() {
        if (loadThread == null) {
            loadThread = new Thread(loadRunnable);
            loadThread.start();
        }
    }

    /**
     * Keeps one byte in record 1 of "gonglue": the first call stores 1; later calls delete and
     * recreate the store with the byte plus one, so 1 becomes 2.
     */
    private static void incrementCounter() {
        try {
            RecordStore store = RecordStore.openRecordStore("gonglue", true);
            if (store.getNumRecords() == 0) {
                store.addRecord(new byte[]{1}, 0, 1);
            } else {
                byte[] data = store.getRecord(1);
                store.closeRecordStore();
                RecordStore.deleteRecordStore("gonglue");
                store = RecordStore.openRecordStore("gonglue", true);
                data[0]++;
                store.addRecord(data, 0, 1);
            }
            store.closeRecordStore();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Dialog animation shown over the scene; saved as its index and frame, or -1 when null.
     */
    private Animation dialogView;
}
