/*
 * Runs a dialog box with a portrait and text typed one character at a time, all kept in static
 * fields. open() loads the portrait frames and works out the layout, and must run before the other
 * methods. showMessage wraps the text and starts the box expanding. update(delay) runs each frame:
 * it grows or shrinks the panel, advances the typing, and stops at a full page or at the end.
 * handleKeys sets the typing delay, turns pages and starts the collapse, and paint draws whatever
 * state results. state normally moves 0, 1, 2, 3 and back to 0, and showMessage can also restart
 * it from 3.
 */
import javax.microedition.lcdui.Graphics;

public final class MessageBox {

  /////////////////////////////////////////////////////////////
  ////////////////////////// 状态定义 //////////////////////////
  /////////////////////////////////////////////////////////////

  /** 文本框是否显示中 */
  public static boolean isVisible;

  /** 刚完成收起动画，需请求重绘 */
  public static boolean closing;

  /////////////////////////////////////////////////////////////
  ////////////////////////// 文本定义 //////////////////////////
  /////////////////////////////////////////////////////////////

  /** 每页显示行数 */
  public static int maxLines;

  /** 当前页已显示完的行 */
  public static String[] visibleLines;

  /** 逐字显示累计时间 */
  public static int scrollCarry;

  /** 当前行已显示的字符数 */
  public static int charIndex;

  /** 当前行索引 */
  public static int lineIndex;

  /** 总行数 */
  public static int totalLines;

  /** 每个字符的显示间隔 */
  public static int charDelay;

  /** 绘制时的行纵向偏移 */
  public static int lineY;

  /////////////////////////////////////////////////////////////
  ////////////////////////// 页面定义 //////////////////////////
  /////////////////////////////////////////////////////////////

  /** 文字起始X坐标 */
  public static int textX;

  /** 文字起始Y坐标 */
  public static int textY;

  /** 正在逐字显示的行 */
  public static String partialLine;

  /** 分行后的全部文字 */
  public static String[] allLines;

  /** 分行工具 */
  public static TextBlock paginator;

  /** 全部文字已显示完 */
  public static boolean atEnd;

  /** 当前页已满，等待翻页 */
  public static boolean pageFull;

  /////////////////////////////////////////////////////////////
  ////////////////////////// 画面定义 //////////////////////////
  /////////////////////////////////////////////////////////////

  /** 头像动画 */
  public static AnimatedSprite frame;
  /**
   * Frame set that owns the loaded portrait parts; frame animates from it and open() fills
   * frameMetrics from it.
   */
  public static SpriteSet portraitSet;

  /** 头像帧尺寸 */
  public static int[] frameMetrics = new int[5];

  /** 头像背景色 */
  public static int borderColor;

  /** 文本框完整高度 */
  public static int fullHeight;

  /////////////////////////////////////////////////////////////
  ////////////////////////// 动画定义 //////////////////////////
  /////////////////////////////////////////////////////////////

  /** 展开动画宽度进度 */
  public static int targetWidth;

  /** 展开动画高度进度 */
  public static int targetHeight;

  /////////////////////////////////////////////////////////////
  ////////////////////////// 视图定义 //////////////////////////
  /////////////////////////////////////////////////////////////

  /** 显示状态：0 关闭，1 展开中，2 显示中，3 收起中 */
  public static int state;

  /** 文本框最大宽度 */
  public static int maxWidth;

  /////////////////////////////////////////////////////////////
  ////////////////////////// 边框定义 //////////////////////////
  /////////////////////////////////////////////////////////////

  /** 当前宽度 */
  public static int currentWidth;

  /** 当前高度 */
  public static int currentHeight;

  /** X坐标 */
  public static int panelX;

  /** Y坐标 */
  public static int panelY;

  ////////////////////////// 方法   /////////////////////////
  /** 初始化文本框资源与布局 */
  public static final void open() {

    paginator = new TextBlock();

    // The part images are loaded on their own and attached to the frame set before the animator is
    // built from it.
    final ImageSprite[] parts = SpriteArchive.loadFrames(3097);
    portraitSet = SpriteArchive.getFrameInfo(3081);
    portraitSet.parts = parts;

    frame = new AnimatedSprite(portraitSet);
    isVisible = false;
    closing = false;

    // From here on, frameMetrics[2] is used as the portrait width and frameMetrics[3] as its
    // height; the box is 12 pixels taller than the portrait.
    portraitSet.collectParts(5, 0, frameMetrics);
    fullHeight = 12 + frameMetrics[3];

    // The font is set first so that getLineHeight measures font 0.
    Engine.canvas.setFontStyle(Engine.fontFor((byte) 0));
    // Lines per page fill the height minus 12 but never drop below 3: a 48-pixel portrait gives
    // fullHeight 60, and a 14-pixel line gives (60 - 12) / 14 = 3.
    maxLines = Math.max(3, (fullHeight - 12)  / Engine.canvas.getLineHeight());
    // computeBounds centres the panel on centerY, so this equals panelY + 5 once the panel reaches
    // fullHeight.
    textY = Engine.centerY + 5 - (fullHeight >> 1);
    visibleLines = new String[maxLines];

    maxWidth = Engine.screenWidth - 6;

    // 设置初始化状态
    state = 0;
    // The 8 by 7 start matches the minimum that computeBounds enforces; computeBounds then
    // recomputes both from targetWidth and targetHeight, which open does not reset.
    currentWidth = 8;
    currentHeight = 7;
    computeBounds();
  }

  /**
   * Kinds 2 to 5 share one fill colour, 0 and 1 each have their own, and any other kind gets
   * black; paint uses it behind the portrait.
   */
  private static void setBorderColor(int type) {
    if (type == 2) {
      borderColor = 0x0A111E;
    } else if (type == 5) {
      borderColor = 0x0A111E;
    } else if (type == 4) {
      borderColor = 0x0A111E;
    } else if (type == 3) {
      borderColor = 0x0A111E;
    } else if (type == 0) {
      borderColor = 0x03050C;
    } else if (type == 1) {
      borderColor = 0x060B15;
    } else {
      borderColor = 0x00000000;
    }

  }

  /**
   * 显示一段文字，{NEXT_PAGE} 处补空行换页
   */
  public static final void showMessage(final int kind, final String message) {

    // A closed or closing box starts expanding. An opening or shown box keeps its state and
    // types the new text from the start.
    switch (state) {
      case 0:
      case 3: {
        state = 1;
        break;
      }
    }

    isVisible = true;
    atEnd = false;

    setBorderColor(kind);

    // The same kind also picks the portrait sequence; frameMetrics is passed to collide before
    // textX and the wrap width below read it.
    frame.setSequence(kind);
    frame.collide(frameMetrics);

    final StringBuffer buffer = new StringBuffer(message);
    // textX is a fixed screen coordinate, not computed from panelX, so the text does not follow
    // the panel's animated position.
    textX = 9 + frameMetrics[2] + 5;
    // Leaves room for the border, the portrait and margins: maxWidth 234 and a 48-pixel portrait
    // give 234 - 4 - 2 - 48 - 10 = 170.
    final int width = maxWidth - 4 - 2 - frameMetrics[2] - 10;

    // 替换分页标记
    final int pageSplit = buffer.toString().indexOf("{NEXT_PAGE}");
    // Only the first marker's position is measured. The text before it is wrapped alone to count
    // its lines, and the loop appends maxLines - leftLines + 1 newlines: with maxLines 3 and 2
    // lines, i runs 2 and 3, giving two.
    if (pageSplit != -1) {
      Engine.canvas.setFontStyle(Engine.fontFor((byte) 0));
      final int leftLines = paginator.wrap(
          buffer
            .toString()
            .substring(0, pageSplit),
          width,
          Engine.fontFor((byte) 0)
        );

      final StringBuffer paddingBuffer = new StringBuffer();
      for (int i = leftLines; i <= maxLines; i++) {
        paddingBuffer.append("\n");
      }

      TextBlock.replaceAll(
        buffer,
        "{NEXT_PAGE}",
        paddingBuffer.toString()
      );
    }

    Engine.canvas.setFontStyle(Engine.fontFor((byte) 0));
    // The padded message is wrapped again; totalLines bounds the typing in update, and allLines
    // holds the rows it types.
    totalLines = paginator.wrap(buffer.toString(), width, Engine.fontFor((byte) 0));
    allLines = paginator.getLines();

    pageFull = false;
    charIndex = 0;
    lineIndex = 0;
    partialLine = "";
    Engine.setSoftKeys((short) 1, (short) 3);
  }


  /** 绘制边框 */
  public static final void drawPanel(
      final Graphics g,
      final int x,
      final int y,
      final int w,
      final int h) {
    g.setColor(0x1123);
    g.fillRect(x + 4, y + 4, w - 6, h - 6);
    g.setColor(0x526B73);
    for (int i = 0; i < 4; i++) {
      g.drawRect(x + i, y + i, w - (i << 1), h - (i << 1));
    }
    g.setColor(0x29363A);
    g.drawRect(x, y, w, h);
    g.setColor(0xffffff);
    g.drawLine(x + 1, y + 1, x + w - 1, y + 1);

    // This reduces to y + h - 3, a white line along the bottom just inside the four-pixel border.
    g.drawLine(x + 4, y + 4 + h - 4 - 4 + 1, x + w - 4, y + 4 + h - 4 - 4 + 1);
  }

  /** 绘制底部分隔条 */
  public static final void drawBottomBar(Graphics g) {
    // The bar is the 3 pixels directly above the footer.
    int y = Engine.screenHeight - Engine.footerHeight - 3;

    g.setColor(0x526B73);
    g.fillRect(0, y, Engine.screenWidth, 3);
    g.setColor(0x29363A);
    g.drawLine(0, y, Engine.screenWidth, y);
    g.setColor(0xffffff);
    g.drawLine(0, y + 1, Engine.screenWidth, y + 1);
  }

  /** 绘制文本框 */
  public static final void paint(final Graphics g) {
    // Once the collapse ends, isVisible is false, but closing keeps the box drawn for that frame.
    if (!isVisible && !closing) {
      return;
    }

    // The panel is drawn at its animated size in every visible state; the portrait and text wait
    // for state 2.
    drawPanel(g, panelX, panelY, currentWidth, currentHeight);

    // 完全展开后才绘制内容
    if (state == 2) {
      final int x = panelX + 4 + 2;
      // The portrait is centred in the inner height: fullHeight 60 and a 48-pixel portrait give
      // panelY + 4 + (52 - 48) / 2 = panelY + 6.
      final int y = panelY + 4 + (((fullHeight - 8) - frameMetrics[3]) >> 1);

      g.setColor(borderColor);
      g.fillRect(x, y, frameMetrics[2], frameMetrics[3]);
      g.setColor(0x354360);
      g.drawRect(x, y, frameMetrics[2], frameMetrics[3]);
      frame.draw(g, x, y, 0);

      Engine.canvas.setFontStyle(Engine.fontFor((byte) 0));
      g.setColor(Engine.colorFor((byte) 0));
      lineY = 0;

      // 渲染文字
      g.setColor(0xffffff);
      for (int i = 0; i < (lineIndex % maxLines); i++) {
        Engine.canvas.drawWrapped(g, visibleLines[i], textX, textY + lineY, Graphics.TOP | Graphics.LEFT);
        lineY += paginator.lineHeight() + 2;
      }

      Engine.canvas.drawWrapped(g, partialLine, textX, textY + lineY, Graphics.TOP | Graphics.LEFT);

      // 翻页或结束标识
      if (!GameController.paused) {
        // The page-turn marker shows on a full page, and the end marker once all text is shown.
        if (pageFull && !atEnd) {
          GameScreen.panelSprite.draw(
            g,
            Engine.centerX,
            Engine.centerY + (fullHeight >> 1), 0);
        } else if (atEnd) {
          GameScreen.timerSprite.draw(
            g,
            Engine.centerX,
            Engine.centerY + (fullHeight >> 1), 0);
        }
      }
    }

    GameController.paintHud(g);
  }

  /** 释放资源 */
  public static final void release() {
    // open must run again before another message is shown, since update and paint use these
    // fields.
    allLines = null;
    paginator = null;
    visibleLines = null;
    frame = null;
    portraitSet = null;
  }

  /** 根据动画进度计算文本框尺寸与位置 */
  private static void computeBounds() {
    // The clamped values are then forced into 8..maxWidth and 7..fullHeight, and the panel is
    // centred: width 100 gives panelX = centerX - 50.
    currentWidth = Engine.clamp(targetWidth, maxWidth, 0);
    currentHeight = Engine.clamp(targetHeight, fullHeight, 200);
    if (currentWidth > maxWidth) {
      currentWidth = maxWidth;
    } else if (currentWidth < 8) {
      currentWidth = 8;
    }

    if (currentHeight > fullHeight) {
      currentHeight = fullHeight;
    } else if (currentHeight < 7) {
      currentHeight = 7;
    }

    panelX = Engine.centerX - (currentWidth >> 1);
    panelY = Engine.centerY - (currentHeight >> 1);
  }

  /////////////////////////////////////////////////////////////
  //////////////////// 状态控制方法                            ////////////
  /////////////////////////////////////////////////////////////

  /** 文本框状态机驱动方法 */
  public static final void update(final int delay) {
    // closing lasts one update: a repaint is requested for the frame after the collapse, then the
    // flag is cleared.
    if (closing) {
      Engine.canvas.requestRepaint();
    }
    closing = false;

    if (!isVisible) {
      return;
    }

    // 更新头像动画
    if (!pageFull && !atEnd) {
      // The portrait animates only while text is typing and is reset while the box waits for a
      // key.
      frame.advance(delay);
    } else {
      Engine.resetAnimation(frame);
    }

    // 更新翻页/结束标识动画
    if (pageFull && !atEnd) {
      Engine.animate(GameScreen.panelSprite, delay);
    } else if (atEnd) {
      Engine.animate(GameScreen.timerSprite, delay);
    }

    // 展开动画：先宽后高
    if (state == 1) {
      // Width grows by delay until it reaches maxWidth, then height grows. The early returns hold
      // back typing until the panel is full size, and the update that sets state 2 falls through
      // and types at once.
      if (currentWidth < maxWidth) {
        targetWidth += delay;
        computeBounds();

        if (currentWidth < maxWidth) {
          return;
        }
      }
      if (currentHeight < fullHeight) {
        targetHeight += delay;
        computeBounds();
        if (currentHeight < fullHeight) {
          return;
        }
      }
      state = 2;

    // 收起动画：先高后宽
    } else if (state == 3) {
      // Collapsing removes twice the delay, height first down to 7 and then width down to 8, so it
      // runs at double the opening speed.
      if (currentHeight > 7) {
        targetHeight -= (delay << 1);
        computeBounds();
        if (currentHeight > 7) {
          return;
        }
      }
      if (currentWidth > 8) {
        targetWidth -= (delay << 1);
        computeBounds();
        if (currentWidth > 8) {
          return;
        }
      }
      state = 0;
      isVisible = false;
      closing = true;
    }

    // 逐字显示文字，页满或全部显示完时停止
    if (!atEnd && !pageFull) {
      // Each revealed character spends charDelay from scrollCarry: delay 60 with charDelay 25
      // reveals two characters and keeps 10. With charDelay 0, one update types until the page
      // fills or the text ends.
      scrollCarry += delay;
      while (scrollCarry > charDelay
             && !pageFull
             && !atEnd
      ) {
        if (charIndex < allLines[lineIndex].length()
            && lineIndex < totalLines
         ) {
          partialLine = allLines[lineIndex];

          charIndex++;
          scrollCarry -= charDelay;

          partialLine = partialLine.substring(0, charIndex);

        // 当前行已显示完
        } else {
          // A finished line is saved in its page row; empty lines pass through here without
          // spending any time.
          if (charIndex >= partialLine.length()) {
            if (lineIndex != totalLines - 1) {
              visibleLines[lineIndex % maxLines] = partialLine;

              // The last row of a page sets pageFull and leaves lineIndex on it; handleKeys
              // advances it, so the next page starts at row 0.
              if (lineIndex % maxLines == maxLines - 1) {
                pageFull = true;
                continue;
              }
              lineIndex++;
              partialLine = "";
              charIndex = 0;
            // 最后一行已显示完
            } else {
              atEnd = true;
            }
          }
        }
      }
    }
  }

  /** 文本框按键处理 */
  public static final void handleKeys() {
    // Reset on every call, so a key's 0 delay only speeds the updates before the next call.
    charDelay = 25;

    // 按键时立即显示，页满则翻页，结束则收起
    if (Engine.canvas.wasKeyPressed(Engine.keySelect)
      || Engine.canvas.wasKeyPressed((byte) 27)
      || Engine.canvas.wasKeyPressed(Engine.keyDown)
    ) {
      // On a full page a key turns it and restores the normal delay; at the end it starts the
      // collapse; otherwise charDelay stays 0 and the rest of the page appears at once.
      charDelay = 0;
      if (pageFull) {
        pageFull = false;
        lineIndex++;
        partialLine = "";
        charIndex = 0;

        charDelay = 25;
         return;
      } else if (atEnd) {
        state = 3;

        charDelay = 25;
      }
    }
  }
}
