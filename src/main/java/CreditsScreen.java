/*
 * Shows a framed panel that slides in from the right, grows to full height, shows its content,
 * then shrinks and slides out to the left. The caller's thread stays in update until that
 * finishes. The constructor wraps the text, and layout sets the geometry. Each 70 ms tick,
 * updateState moves a state number forward (1 slide in, 2 expand, 5 content, 3 shrink, 4 slide
 * out, 6 done), and render draws the frame for that state. The key handlers set up/down flags that
 * are read on each tick, or ask to close by setting state 3. Game.currentScreen picks the content:
 * a scrolling intro or credit list, an exit prompt, or the wrapped body text.
 */
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public final class CreditsScreen extends Scene {

    /**
     * Rows drawn one per line by paintScrollList; an empty string leaves a blank row. The 30
     * entries allow scroll offsets 0 to 23, because 7 rows are visible.
     */
    public static String[] introLines = {
            "游戏简介：",
            "2022年，阿拉萨卡和",
            "米利特克两大世界超",
            "级集团的秘密冲突，",
            "有可能导致全面战争",
            "的爆发，在这个动荡",
            "的期间，间谍，雇佣",
            "兵以及各类商人都在",
            "为各自最大的买家服",
            "务来获取暴利。",
            "本次的任务就是彻底",
            "粉碎这个阴谋！！",
            "",
            "操作说明：",
            "动作：",
            "数字键4，6：行走",
            "重复按4，6：跑动",
            "8：蹲下 / 往下跳",
            "4，6：滚（蹲下时）",
            "2：跳起 / 往上爬",
            "1，3：往左/右跳动",
            "5：对敌人进行攻击",
            "0：收枪/拔枪/其他",
            "#：可以重复对话",
            "*：给枪填充子弹",
            "",
            "游戏规则：",
            "按照游戏中的提示，",
            "努力完成粉碎雅鲁",
            "塞克阴谋的任务吧！"

    };

    /**
     * Credit rows, drawn centred like introLines; the 71 entries allow scroll offsets 0 to 64.
     */
    public static String[] creditLines = {
            "杀戮地带",
            "",
            "版本",
            "v1.0",
            "",
            "营运商：",
            "示例运营公司",
            "",
            "网站：",
            "www.gamesite",
            ".example",
            "",
            "客服电话：",
            "13000000000",
            "",
            "客服信箱：",
            "support",
            "@gamesite.example",
            "",
            "内容提供:",
            "示例游戏工作室",
            "",
            "总制作",
            "Ren",
            "",
            "制作",
            "Ren",
            "Sato",
            "Ulf",
            "",
            "策划",
            "Q.Z",
            "Sato",
            "Omar",
            "Ren",
            "",
            "美术",
            "Ren",
            "Mei Tan",
            "Ivo Brandt",
            "Pavel",
            "",
            "主程序",
            "Hugo Lind",
            "",
            "程序",
            "Hugo Lind",
            "K.R",
            "Otter",
            "M.V",
            "",
            "市场",
            "Ines",
            "Rosa",
            "Vera",
            "Lumi",
            "",
            "测试",
            "Tomas Berg",
            "Emil",
            "Fox",
            "Anton",
            "Nina",
            "Pixel",
            "Arno",
            "Milo",
            "Oskar",
            "Grey",
            "Leo",
            "",
            "示例游戏工作室版权所有.",
    };

    /**
     * Top-left corner of the panel; width is derived so the panel keeps the same margin on both
     * sides.
     */
    private int left;
    private int top;
    private int width;
    /**
     * Starts as the height argument, but layout replaces it with the full panel height.
     */
    private int textHeight;
    /**
     * Position and height of the hatched rectangle during the animation states; slideY is kept
     * even.
     */
    private int slideX;
    private int slideY;
    private int slideWidth;
    private int slideSize;
    /**
     * Only bit 0 is tested, in render.
     */
    private int flags;
    private Stopwatch timer;
    /**
     * Animation state: 1 slide in, 2 expand, 5 show content, 3 shrink, 4 slide out, 6 ends the
     * update loop.
     */
    private int state;
    private int textTop;
    private String fontName;
    private String text;
    private String subtitle;
    /**
     * Set on key press and cleared on release, so holding a key scrolls one row per 70 ms tick.
     */
    private boolean upPressed;
    private boolean downPressed;
    private SpriteSheet background;
    private int[] fontColors;
    /**
     * Height of the subtitle band; it stays 0 when there is no subtitle, which removes the band
     * from every offset that adds it.
     */
    private int fontHeight;
    private int scrollAreaHeight;
    /**
     * Y of the first body row, 10 pixels below the subtitle band.
     */
    private int textY;
    public static int bottomMargin = 30;
    /**
     * Static and shared by the intro and credit screens, and never reset here, so a list reopens
     * at its last offset.
     */
    public static int scrollOffset = 0;
    public static int lineHeight = 20;
    public static int firstLineY = 140;
    public static int backButtonWidth = 40;
    public static int backButtonHeight = 20;
    public static int backButtonOffset = 25;
    /**
     * Both counts are read once when the class is initialised and do not follow later reassignment
     * of the arrays.
     */
    public static int creditCount = creditLines.length;
    public static int introCount = introLines.length;
    /**
     * Kept within 0 to 1 by updateState for screens that are neither intro nor credits.
     */
    public static int subScrollOffset = 0;

    public CreditsScreen(int x, int y, int height, String fontName, String bodyText, int[] colors, int unused, int styleFlags, String subtitleText, SpriteSheet background) {
        this.background = background;
        left = x;
        top = y;
        // Example: a 240-pixel screen with x 10 gives width 220.
        width = Canvas.screenWidth - left * 2;
        textHeight = height;
        this.fontName = fontName;
        TextRenderer.selectFont(fontName);
        text = bodyText;
        flags = styleFlags;
        // Wrapped 4 pixels narrower than the panel so the text does not touch the frame.
        text = TextRenderer.wrap(text, width - 4);

        subtitle = subtitleText;
        fontColors = colors;

        if (subtitle != null) {
            TextRenderer.selectFont("fontBig");
            subtitle = TextRenderer.wrap(subtitle, width);
            // Measured while fontBig is selected, so the band height follows the subtitle font,
            // not the body font.
            fontHeight = TextRenderer.lineHeight() + 2;
        }
    }


    public final void release() {
        timer = null;
    }

    private void layout() throws Exception {
        TextRenderer.selectFont(fontName);
        TextRenderer.setColors(fontColors);
        TextRenderer.resetLayout();

        textY = top + fontHeight + 10;

        // The return value is not kept; the text drawn later is the copy wrapped in the
        // constructor.
        TextRenderer.wrap(text, width);

        // Example: screen height 320 with no subtitle gives 320-95-0-20-30 = 175 pixels of
        // scrolling text area.
        scrollAreaHeight = Canvas.screenHeight - 95 - fontHeight - 20 - bottomMargin;

        // With the numbers above this is 195, the same height render uses for the finished panel.
        textHeight = scrollAreaHeight + fontHeight + 20;
        // textTop starts as the first text row below the subtitle band and is used as the y passed
        // to drawText.
        textTop = textY;
        slideX = Canvas.screenWidth;
        // Addition binds tighter than &, so the centre line is rounded down to even; top 20 and
        // height 195 give 20+97 = 117, which becomes 116.
        slideY = top + textHeight / 2 & ~1;
        slideWidth = width;
        slideSize = 1;
        state = 1;
    }

    /**
     * Blocks the caller: runs the animation loop at roughly one step per 70 ms until state 6, then
     * frees the text font.
     */
    public final void update() throws Exception {
        running = false;
        // The timer must exist before the loop, because each tick restarts it.
        timer = new Stopwatch();

        layout();

        state = 1;
        running = true;

        do {
            // Restarting before the work makes sleepRemaining count update and repaint time, which
            // keeps ticks near 70 ms.
            timer.restart();
            updateState();

            repaintNow();
            timer.sleepRemaining(70L);
        } while (state != 6);

        // Reached only when the loop ends normally in state 6.
        TextRenderer.unloadFont(fontName);
        running = false;
    }

    private void updateState() {
        switch (state) {
            case 1: // 滑入
                // Halves the gap to left each tick. With left 10 from 240: 125, 67, 38, 24, 17,
                // 13, 11, 10; then slideX is no longer greater and state 2 begins.
                if (slideX > left) {
                    slideX = (slideX + left) / 2;
                } else {
                    state = 2; // 切换到展开
                }
                break;
            case 2: // 展开到最大
                if (slideY > top) {
                    // Moves the top edge halfway to top and grows the height by twice that step.
                    // Top 20 from 116: delta 48 gives slideY 68 and size 97; delta 24 gives 44 and
                    // 145; the halving continues until slideY reaches top.
                    int sizeDelta = slideY - (slideY + top) / 2;
                    slideY -= sizeDelta;
                    // With an odd top this rounding can land one pixel above top, which still ends
                    // the expansion.
                    slideY &= ~1; // 对齐到2的倍数
                    slideSize += sizeDelta * 2;
                } else {
                    state = 5;
                    Canvas.paintLayer(this);
                }
                break;

            case 3: // 收缩
                // The 3-pixel tolerance is needed because a gap of 2 or 3 gives an adjustment of
                // 1, which &~1 turns into 0; without it, slideY would never move.
                if (slideY < top + textHeight / 2 - 3) {
                    int center = top + textHeight / 2;
                    int adjustment = ((center - slideY) / 2) & ~1; // 对齐
                    slideY += adjustment;
                    slideSize /= 2;
                } else {
                    state = 4;
                    // Snaps to the exact even centre line with a one-pixel height, so the
                    // slide-out draws a thin bar.
                    slideY = top + textHeight / 2 & ~1; // 对齐到2的倍数
                    slideSize = 1;
                    Canvas.paintLayer(this);
                }
                break;
            case 4: // 滑出
                // Slides left until the bar is past -slideWidth-left. With left 10 and width 220
                // from 10: -115, -178, -209, -225, -232, then state 6.
                if (slideX > -slideWidth - left) {
                    slideX = -slideWidth - left + (slideX + slideWidth) / 2;
                } else {
                    state = 6;
                }
                break;

            case 5: // 显示内容
                // Down is checked first, so it wins when both keys are held.
                if (downPressed) {
                    if (Game.currentScreen == Game.INTRO_SCREEN) {
                        // 向下滚动介绍页
                        if (scrollOffset < introCount - 7) {
                            scrollOffset++;
                        } else {
                            scrollOffset = introCount - 7; // 防止越界
                        }
                    } else if (Game.currentScreen == Game.CREDITS_SCREEN) {
                        // 向下滚动制作页
                        if (scrollOffset < creditCount - 7) {
                            scrollOffset++;
                        } else {
                            scrollOffset = creditCount - 7; // 防止越界
                        }
                    } else {
                        // 向下滚动其他页面
                        if (subScrollOffset < 1) {
                            subScrollOffset++;
                        } else {
                            subScrollOffset = 1;
                        }
                    }
                } else if (upPressed) {
                    if (Game.currentScreen == Game.INTRO_SCREEN) {
                        // 向上滚动介绍页
                        if (scrollOffset > 0) {
                            scrollOffset--;
                        } else {
                            scrollOffset = 0;
                        }
                    } else if (Game.currentScreen == Game.CREDITS_SCREEN) {
                        // 向上滚动制作页
                        if (scrollOffset > 0) {
                            scrollOffset--;
                        } else {
                            scrollOffset = 0;
                        }
                    } else {
                        // 向上滚动其他页面
                        if (subScrollOffset > 0) {
                            subScrollOffset--;
                        } else {
                            subScrollOffset = 0;
                        }
                    }
                }
                break;
        }
    }


    public final void render(Graphics g, boolean requireRepaint) throws Exception {
        switch (state) {
            case 1: // 滑入
            case 2: // 展开到最大
            case 3: // 收缩
            case 4: // 滑出
                paintBackground(g); // 背景
                paintHatch(g, slideX, slideY, slideWidth, slideSize); // 画线矩形
                break;

            case 5: // 显示
                paintBackground(g);
                // This height equals textHeight from layout, so the panel matches the size the
                // expansion aimed for.
                paintHatch(g, left, top, width, scrollAreaHeight + 20 + fontHeight);

                // 画副标题
                if (subtitle != null && Game.currentScreen != Game.EXIT_SCREEN) {
                    TextRenderer.selectFont("fontBig");
                    TextRenderer.setColors(fontColors);
                    g.setColor(0x00FF00);
                    TextRenderer renderer = new TextRenderer();
                    renderer.draw(g, top + 4, subtitle);

                    // 浅色分隔线
                    g.setColor(0x95FD8A);
                    // The two separators sit just above the bottom of the subtitle band, a light
                    // inner line and a wider dark outer line.
                    g.drawLine(left - 1, top + fontHeight - 3, left + width, top + fontHeight - 3);
                    // 深色分隔线
                    g.setColor(0x13C600);
                    g.drawLine(left - 2, top + fontHeight - 2, left + width + 2, top + fontHeight - 2);
                }

                TextRenderer.selectFont(fontName);

                // 绘制部分内容
                if ((flags & 1) == 1) {
                    g.setColor(0x00FF00);
                    if (Game.currentScreen == Game.CREDITS_SCREEN || Game.currentScreen == Game.INTRO_SCREEN) {
                        paintScrollList(g);
                    } else if (Game.currentScreen == Game.EXIT_SCREEN) {
                        paintExitConfirm(g);
                    } else {
                        TextRenderer r = new TextRenderer();
                        // textTop equals textY, so body text starts below the subtitle band.
                        r.draw(g, textTop, text);
                    }
                } else {
                    g.setColor(0x00FF00);
                    if (Game.currentScreen == Game.CREDITS_SCREEN || Game.currentScreen == Game.INTRO_SCREEN) {
                        paintScrollList(g);
                    } else if (Game.currentScreen == Game.EXIT_SCREEN) {
                        paintExitConfirm(g);
                    } else {
                        TextRenderer r = new TextRenderer();
                        r.draw(g, textTop, text);
                    }
                }

                // 除退出确认外绘制上下滚动按钮
                if (Game.currentScreen != Game.EXIT_SCREEN) {
                    // 恢复绘图区域为全屏
                    g.setClip(0, 0, Canvas.screenWidth, Canvas.screenHeight);

                    // 上按钮背景
                    g.setColor(0x008800);
                    // A 10-pixel bar ending one pixel above the first text row.
                    g.fillRect(left, textY - 10 - 1, width, 10);

                    // 下按钮背景
                    g.setColor(0x008800);
                    // A 10-pixel bar starting one pixel below the scroll area.
                    g.fillRect(left, textY + scrollAreaHeight + 1, width, 10);

                    // 正三角（上）
                    g.setColor(upPressed ? 0x00FF00 : 0x005500);
                    for (int i = 0; i < 10; i++) {
                        // Row i is 2i+1 pixels wide from the bar's top, so the triangle's point
                        // faces up; it turns bright while the up key is held.
                        g.drawLine(left + width / 2 - i, textY - 10 - 1 + i, left + width / 2 + i, textY - 10 - 1 + i);
                    }

                    // 倒三角（下）
                    g.setColor(downPressed ? 0x00FF00 : 0x005500);
                    for (int i = 0; i < 10; i++) {
                        // Row 0 is drawn at the bottom, so the widest row is on top and the point
                        // faces down.
                        g.drawLine(left + width / 2 - i, textY + scrollAreaHeight + 10 - i, left + width / 2 + i, textY + scrollAreaHeight + 10 - i);
                    }
                }
                break;
        }
    }

    private void paintScrollList(Graphics g) {
        if (Game.currentScreen == Game.CREDITS_SCREEN) {
            for (int i = scrollOffset; i < creditCount; i++) {
                // The window's bottom edge is bottomMargin plus 10 above the screen bottom; rows
                // outside it are drawn but clipped.
                g.setClip(0,
                        Canvas.screenHeight - bottomMargin - 10 - scrollAreaHeight,
                        Canvas.screenWidth,
                        scrollAreaHeight);
                // Row y is 140 + 20*(i - scrollOffset), so the first visible row is always at y
                // 140; at offset 3, row 3 is at 140 and row 4 at 160.
                g.drawString(creditLines[i],
                        Canvas.screenWidth >> 1,
                        firstLineY + lineHeight * i - scrollOffset * lineHeight,
                        Graphics.TOP | Graphics.HCENTER);
            }
        } else if (Game.currentScreen == Game.INTRO_SCREEN) {
            for (int i = scrollOffset; i < introCount; i++) {
                g.setClip(0,
                        Canvas.screenHeight - bottomMargin - 10 - scrollAreaHeight,
                        Canvas.screenWidth,
                        scrollAreaHeight);
                g.drawString(introLines[i],
                        Canvas.screenWidth >> 1,
                        firstLineY + lineHeight * i - scrollOffset * lineHeight,
                        Graphics.TOP | Graphics.HCENTER);
            }
        }

        // 恢复全屏剪辑
        g.setClip(0, 0, Canvas.screenWidth, Canvas.screenHeight);

        // 绘制“返回”按钮背景
        g.setColor(0x005500);
        // A 37x20 box whose top is 25 pixels above the screen bottom, 3 pixels in from the right
        // edge.
        g.fillRect(Canvas.screenWidth - backButtonWidth,
                Canvas.screenHeight - backButtonOffset,
                backButtonWidth - 3,
                backButtonHeight);

        // 绘制按钮边框
        g.setColor(0x00FF00);
        g.drawRect(Canvas.screenWidth - backButtonWidth,
                Canvas.screenHeight - backButtonOffset,
                backButtonWidth - 3,
                backButtonHeight);

        // 绘制按钮文字
        g.setColor(0xFFFFFF);
        // Sets the system font on the Graphics for the label only.
        g.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL));
        g.drawString("返回",
                Canvas.screenWidth - backButtonWidth + 1,
                Canvas.screenHeight - backButtonOffset + 2,
                Graphics.TOP | Graphics.LEFT);
    }

    /**
     * Draws a fixed prompt at y 120, with the two answers 55 pixels above the bottom at the left
     * and right sides.
     */
    private static void paintExitConfirm(Graphics g) {
        g.setClip(0, 0, Canvas.screenWidth, Canvas.screenHeight);

        g.setColor(0x00FF00);
        g.drawString("确定退出？", Canvas.screenWidth >> 1, 120, Graphics.TOP | Graphics.HCENTER);

        g.setColor(0x00FF00);
        g.drawString("是", 10, Canvas.screenHeight - 55, Graphics.TOP | Graphics.LEFT);

        g.setColor(0x00FF00);
        g.drawString("否", Canvas.screenWidth - 37, Canvas.screenHeight - 55, Graphics.TOP | Graphics.LEFT);
    }


    /**
     * The background field only decides whether anything is painted; the image drawn is always
     * Game.titleImage.
     */
    private void paintBackground(Graphics g) {
        // background 不为空时绘制背景
        if (background != null) {
            // 填充屏幕为黑色
            g.setColor(0x000000);
            g.fillRect(0, 0, Canvas.screenWidth, Canvas.screenHeight);

            // 设置裁剪区域为全屏
            g.setClip(0, 0, Canvas.screenWidth, Canvas.screenHeight);

            // 绘制背景图像
            g.drawImage(Game.titleImage, 0, 0, Graphics.TOP | Graphics.LEFT);
        }
    }


    private static void paintHatch(Graphics g, int x, int y, int width, int bottom) {

        // 画出被修剪的线矩形
        g.setColor(0x12601D);
        g.setClip(x, y, width + 1, bottom + 1);
        // Starting at x - bottom lets lines that begin left of the rectangle fill its lower-left
        // corner inside the clip; for x 10 and height 100, lines start at -90.
        for (int lineX = x - bottom; lineX < x + width; lineX += 2) {
            g.drawLine(lineX, y + bottom, lineX + bottom, y);
        }
        g.setClip(0, 0, Canvas.screenWidth, Canvas.screenHeight);

        g.setColor(0x95FD8A);
        // Both outlines are drawn after the clip is reset, so they sit outside the hatched area.
        g.drawRect(x - 1, y - 1, width + 2, bottom + 2);
        g.setColor(0x13C600);
        g.drawRect(x - 2, y - 2, width + 4, bottom + 4);
    }

    public final void onKeyPressed(int keyCode, int action) {
        if (action == 2) {
            downPressed = true;
        }
        if (action == 1) {
            upPressed = true;
        }

        // Works in any state. During slide-in, slideY is still at the centre, so state 3 goes
        // straight to state 4 on the next tick.
        if (keyCode == -7) {
            state = 3;
        }

        // A confirm key on the exit screen stops the music and destroys the app without closing
        // the panel.
        if (keyCode == -6 || keyCode == Canvas.KEY_NUM5 || action == 9 || keyCode == -5) {
            // 如果是退出界面，彻底关闭游戏
            if (Game.currentScreen == Game.EXIT_SCREEN) {
                GameUtils.stopMusic();
                AppLink.midlet.destroyApp(true);
                return;
            }

            // 不是介绍或制作页面时关闭本界面
            if (Game.currentScreen != Game.INTRO_SCREEN) {
                if (Game.currentScreen != Game.CREDITS_SCREEN) {
                    state = 3;
                }
            }
        }
    }

    /**
     * Clearing the flags here stops the per-tick scrolling that started on press.
     */
    public final void onKeyReleased(int keyCode, int action) {
        if (action == 2) {
            downPressed = false;
        }
        if (action == 1) {
            upPressed = false;
        }

    }


}
