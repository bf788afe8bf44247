/*
 * Routes painting and input through a chain of menus held in static fields that the rest of the
 * program reads and writes. setCurrent replaces both current and focused; when the menu is
 * cleared, it picks a soft key label from the progress bar, window and page state. MenuItem later
 * moves focus to a submenu by setting current.next. Keys go to the soft key bar first and then to
 * the focused menu, pointer releases are split by the bar's y position, and any handled event
 * triggers a canvas repaint. The constructor must run before paint, handleKey or dispatchPointer,
 * since they use navigator.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

// 事件分發器 — 管理當前選單與焦點選單，將按鍵與觸控事件
// 交給導航欄或對應的選單處理
final class EventDispatcher
{
    // 導航欄實例（靜態單例）
    public static SoftKeys navigator = null;

    // 當前顯示的選單（子選單經由 next 鏈結）
    public static Menu current = null;

    // 接收輸入事件的選單（與 current 可能不同，例如子選單展開時）
    public static Menu focused = null;

    // 初始化完成標記（0 = 未初始化，1 = 已初始化）
    public static int ready = 0;

    public EventDispatcher() {
        navigator = new SoftKeys();
        ready     = 1;
    }

    // 設置新的當前選單並同時設為焦點；
    // 清除選單時依狀態設置導航欄按鈕
    public static void setCurrent(Menu menu) {
        current = menu;
        focused = menu;

        // The branches are tried in order and only one runs. A non-null menu never touches the
        // soft keys. For a cleared menu, a visible progress bar takes precedence over window state
        // 1, which takes precedence over the page check. When none match, the labels stay as they
        // were.
        if (current != null) {
            // 新選單開啟時清除子選單鏈結
            current.next = null;
        } else if (ProgressBar.visible) {
            navigator.setLabel(Strings.get(27), 6, 1);
            THJava.showSoftKeys();
        } else if (THJava.windowState == 1) {
            navigator.setLabel(Strings.get(29), 27, 1);
        } else if (THJava.currentPage >= 0 && !THJava.session.isStarted) {
            navigator.setLabel(Strings.get(26), 5, 1);
        }
    }

    // 繪製當前選單項目及導航欄
    public static void paint(Graphics g) {
        // 沿鏈結繪製所有展開的子選單
        for (Menu entry = current; entry != null; entry = entry.next) {
            // Each menu is painted before its next link, so an expanded submenu is drawn over its
            // parent.
            entry.paint(g);
        }
        navigator.paint(g);
    }

    // 處理按鍵：先交給導航欄，未處理時交給焦點選單
    // （keyCode < 0 時先轉換為遊戲動作碼）；有焦點選單時一律視為已處理
    public static boolean handleKey(int keyCode, Canvas canvas) {
        boolean handled = false;
        try {
            // The assignment inside the condition keeps the bar's result, so the focused menu is
            // asked only when the bar did not consume the key.
            if (!(handled = navigator.handleKey(keyCode)) && focused != null) {
                if (keyCode < 0) {
                    // 將平台按鍵碼轉換為遊戲動作碼
                    handled = focused.handleKey(canvas.getGameAction(keyCode));
                } else {
                    handled = focused.handleKey(keyCode);
                }
            }
        } catch (Exception e) {
            // 處理過程中的例外被忽略
        }
        if (handled) {
            THJava.instance.getCanvas().repaint();
        }
        // While a menu has focus, the return value is true even when nobody handled the key; the
        // repaint above still depends on the real result.
        if (focused != null) {
            handled = true;
        }
        return handled;
    }

    // 將事件先交給展開的子選單，未處理時交給當前選單
    static boolean dispatchDrag(int type, int active) {
        boolean processed = false;
        // The guard tests focused but then uses current, so this relies on setCurrent setting both
        // together and on current being non-null whenever focused is.
        if (focused != null) {
            if (current.next != null) {
                processed = current.next.dispatchDrag(type, active);
            }
            if (!processed) {
                processed = current.dispatchDrag(type, active);
            }
        }
        return processed;
    }

    // 觸控分派：導航欄區域內的觸控轉為左右軟鍵，
    // 其他位置交給子選單或當前選單
    public static boolean dispatchPointer(int x, int y, boolean pressed) {
        boolean handled = false;
        try {
            if (!pressed) {
                // Only release events reach the bar; press events skip straight to the focused
                // menu further down.
                if (y >= SoftKeys.barY) {
                    // 觸控落在導航欄區域
                    SoftKeys.barTop = SoftKeys.barY;
                    THJava.cancelSoftKeysHide();

                    if (navigator.leftLabel != null && x < SoftKeys.leftLimit) {
                        // 左側區域觸控，視為左軟鍵
                        handled = navigator.handleKey(SoftKeys.leftSoftKey);
                    } else if (navigator.rightLabel != null) {
                        int rightEdge;
                        // When the right label equals string 40, the right hit zone is that
                        // label's measured width; otherwise it is leftLimit wide, like the left
                        // zone. For example, with barWidth 240 and leftLimit 60, a release at x ≥
                        // 180 acts as the right soft key.
                        if (navigator.rightLabel.equals(Strings.get(40))) {
                            rightEdge = navigator.rightLabelWidth;
                        } else {
                            rightEdge = SoftKeys.leftLimit;
                        }
                        if (x >= SoftKeys.barWidth - rightEdge) {
                            // 右側區域觸控，視為右軟鍵
                            handled = navigator.handleKey(SoftKeys.rightSoftKey);
                        }
                    }

                    if (!handled) {
                        if (focused == null) {
                            THJava.scheduleSoftKeysHide();
                        }
                    }
                    // A release inside the bar is always reported handled, even when neither soft
                    // key matched; with no focused menu, such a miss schedules the bar to hide.
                    handled = true;
                } else if (focused != null) {
                    if (current.next != null) {
                        handled = current.next.dispatchPointer(x, y, pressed);
                    }
                    if (!handled) {
                        // A release that the submenu did not take closes the submenu before the
                        // parent menu sees it.
                        current.next = null;
                        handled = current.dispatchPointer(x, y, pressed);
                    }
                }

                // A release that neither menu took, while a menu has focus, is treated as the
                // right soft key.
                if (focused != null && !handled) {
                    // 選單未處理的觸控視為右軟鍵
                    handled = navigator.handleKey(SoftKeys.rightSoftKey);
                }
            } else if (focused != null) {
                // 按下事件交給焦點選單，結果不計入返回值
                focused.dispatchPointer(x, y, pressed);
            }

            if (handled) {
                THJava.instance.getCanvas().repaint();
            }
        } catch (OutOfMemoryError e) {
            // Running out of memory during dispatch is handed to THJava; unlike handleKey, other
            // exceptions are not caught here.
            THJava.handleOutOfMemory();
        }
        return handled;
    }

}
