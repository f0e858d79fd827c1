/*
 * Records drawing calls as numeric commands in a static short queue and replays them later in
 * paint, so drawing code calls setColor, fillRect and the like, then repaint2 to flush them. Each
 * command is an opcode followed by its operands. Ints that may exceed 16 bits are split into a
 * high and a low short, while widths, heights and colour components are stored as single shorts.
 * Opcode 128 carries a length-prefixed resource path and loads an image into an indexed slot
 * array. All state is static, so every instance shares it, and paint centres the nW by nH area on
 * the screen.
 */
package fenvitro;

import java.io.IOException;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public abstract class baseCanvas extends Canvas {
    protected static BaseApp app;

    /**
     * Encoded command stream, allocated one slot longer than queueSize; nPos is both its write
     * index and paint's read limit.
     */
    private static short[] queue;

    private static Image[] imList;

    private static int queueSize;

    private static int listSize;

    /**
     * Next free index in queue; paint sets it back to 0, so each paint consumes only the commands
     * queued since the previous one.
     */
    private static int nPos = 0;

    /**
     * Offsets that centre the logical area on the real canvas; e.g. a 240-wide screen with nWidth
     * 176 gives (240 - 176) / 2 = 32.
     */
    private static int nOffsetX = 0;

    private static int nOffsetY = 0;

    protected static int nW = 0;

    protected static int nH = 0;

    protected abstract void saveData(boolean bInit);

    public baseCanvas(BaseApp a, int nQueueSize, int nImageList, int nWidth, int nHeight) {
        app = a;
        // A queue below 32 shorts is raised to 32 and an image list below 1 is raised to 1.
        reset(nQueueSize < 32 ? 32 : nQueueSize, nImageList < 1 ? 1 : nImageList);
        // offset定義
        nOffsetX = (getWidth() - nWidth) / 2;
        nOffsetY = (getHeight() - nHeight) / 2;
        nW = nWidth;
        nH = nHeight;
    }

    /**
     * Replacing both arrays discards any queued commands and every loaded image.
     */
    protected void reset(int nQueueSize, int nImageList) {
        nPos = 0;
        queueSize = nQueueSize;
        listSize = nImageList;
        queue = new short[nQueueSize + 1];
        imList = new Image[nImageList];
    }

    // queues loading of an image from a resource path into slot nImage
    protected void loadImage(int nImage, String sImgPath) {

        // The range check only prints; the command is still queued.
        if (nImage >= listSize) {
            System.out.println("invalid image number:" + nImage);
        }
        // Layout is 128, path length, one short per character, then the slot; e.g. "/a.png" takes
        // 1 + 1 + 6 + 1 = 9 shorts.
        queue[nPos++] = 128;
        queue[nPos++] = (short) sImgPath.length();
        int i = 0;
        while (i < sImgPath.length()) {
            queue[nPos++] = (short) sImgPath.charAt(i++);
        }

        queue[nPos++] = (short) nImage;
        // The size check runs after the writes and only prints the position reached.
        if (nPos >= queueSize) {
            System.out.println("need to add size:" + nPos);
        }
    }

    protected void setClip(int nX, int nY, int nWidth, int nHeight) {
        queue[nPos++] = 0;
        // Example: x = 70000 is stored as 1 and 4464, and paint rebuilds it as 1 << 16 | 4464.
        queue[nPos++] = (short) (nX >> 16);
        queue[nPos++] = (short) nX;
        queue[nPos++] = (short) (nY >> 16);
        queue[nPos++] = (short) nY;
        // Width and height are kept as one short each, so they must fit in a signed 16-bit value.
        queue[nPos++] = (short) nWidth;
        queue[nPos++] = (short) nHeight;
        if (nPos >= queueSize) {
            System.out.println("need to add size:" + nPos);
        }
    }

    protected void resetClip() {
        setClip(0, 0, nW, nH);
    }

    protected void setColor(int nColor) {
        // Example: 0x336699 gives red 0x33, green 0x66 and blue 0x99; the shifts drop any top
        // byte.
        setColor(nColor << 8 >>> 24, nColor << 16 >>> 24, nColor & 255);
    }

    protected void setColor(int nRed, int nGreen, int nBlue) {
        queue[nPos++] = 1;
        queue[nPos++] = (short) nRed;
        queue[nPos++] = (short) nGreen;
        queue[nPos++] = (short) nBlue;
        if (nPos >= queueSize) {
            System.out.println("need to add size:" + nPos);
        }
    }


    protected void setFont(int nFace, int nStyle, int nSize) {
        // Face, style and size are each split like coordinates so paint can rebuild them for
        // Font.getFont.
        queue[nPos++] = 2;
        queue[nPos++] = (short) (nFace >> 16);
        queue[nPos++] = (short) nFace;
        queue[nPos++] = (short) (nStyle >> 16);
        queue[nPos++] = (short) nStyle;
        queue[nPos++] = (short) (nSize >> 16);
        queue[nPos++] = (short) nSize;
        if (nPos >= queueSize) {
            System.out.println("need to add size:" + nPos);
        }
    }

    protected void drawRect(int nX, int nY, int nWidth, int nHeight) {
        queue[nPos++] = 3;
        queue[nPos++] = (short) (nX >> 16);
        queue[nPos++] = (short) nX;
        queue[nPos++] = (short) (nY >> 16);
        queue[nPos++] = (short) nY;
        queue[nPos++] = (short) nWidth;
        queue[nPos++] = (short) nHeight;
        if (nPos >= queueSize) {
            System.out.println("need to add size:" + nPos);
        }
    }


    protected void fillRect(int nX, int nY, int nWidth, int nHeight) {
        queue[nPos++] = 4;
        queue[nPos++] = (short) (nX >> 16);
        queue[nPos++] = (short) nX;
        queue[nPos++] = (short) (nY >> 16);
        queue[nPos++] = (short) nY;
        queue[nPos++] = (short) nWidth;
        queue[nPos++] = (short) nHeight;
        if (nPos >= queueSize) {
            System.out.println("need to add size:" + nPos);
        }
    }

    protected void drawLine(int nX1, int nY1, int nX2, int nY2) {
        queue[nPos++] = 5;
        queue[nPos++] = (short) (nX1 >> 16);
        queue[nPos++] = (short) nX1;
        queue[nPos++] = (short) (nY1 >> 16);
        queue[nPos++] = (short) nY1;
        queue[nPos++] = (short) (nX2 >> 16);
        queue[nPos++] = (short) nX2;
        queue[nPos++] = (short) (nY2 >> 16);
        queue[nPos++] = (short) nY2;
        if (nPos >= queueSize) {
            System.out.println("need to add size:" + nPos);
        }
    }

    protected void drawChar(char cS, int nX, int nY, int nAnchor) {
        queue[nPos++] = 6;
        queue[nPos++] = (short) (cS);
        queue[nPos++] = (short) (nX >> 16);
        queue[nPos++] = (short) nX;
        queue[nPos++] = (short) (nY >> 16);
        queue[nPos++] = (short) nY;
        queue[nPos++] = (short) (nAnchor >> 16);
        queue[nPos++] = (short) nAnchor;
        if (nPos >= queueSize) {
            System.out.println("need to add size:" + nPos);
        }
    }

    /**
     * paint draws the image with its top-left corner at the given point, using the slot's contents
     * at replay time.
     */
    protected void drawImage(int nImage, int nX, int nY) {

        if (nImage >= listSize) {
            System.out.println("invalid image number:" + nImage);
        }
        queue[nPos++] = 7;
        queue[nPos++] = (short) nImage;
        queue[nPos++] = (short) (nX >> 16);
        queue[nPos++] = (short) nX;
        queue[nPos++] = (short) (nY >> 16);
        queue[nPos++] = (short) nY;
    }

    /**
     * The slot is cleared only when paint reaches this command, so earlier queued drawImage calls
     * on it still draw.
     */
    protected void releaseImage(int nImage) {

        if (nImage >= listSize) {
            System.out.println("invalid image number:" + nImage);
        }
        queue[nPos++] = 8;
        queue[nPos++] = (short) nImage;
        if (nPos >= queueSize) {
            System.out.println("need to add size:" + nPos);
        }
    }

    /**
     * serviceRepaints makes paint run before this returns, so the queue is drained on return.
     */
    protected void repaint2() {
        repaint();
        serviceRepaints();
    }

    // replays the queued draw commands, then empties the queue
    protected synchronized void paint(Graphics g) {
        // All queued coordinates are relative to the centred logical area.
        g.translate(nOffsetX, nOffsetY);

        int i = 0;
        short nOpcode;
        short nStringLength;
        StringBuffer buffer;

        while (i < nPos) {
            // Opcodes above 127 carry a string: its length, then that many characters, and only
            // then the opcode's own operands.
            if (queue[i] > 127) {
                nOpcode = queue[i++];
                nStringLength = queue[i++];
                buffer = new StringBuffer();
                int count = 0;
                while (count < nStringLength) {
                    buffer.append((char) queue[i++]);
                    count++;
                }

                switch (nOpcode) {
                    case 128:
                        nOpcode = queue[i++];
                        try {
                            // The old image is dropped and garbage collection requested before
                            // decoding the new one; if loading throws IOException, the slot stays
                            // null.
                            imList[nOpcode] = null;
                            System.gc();

                            imList[nOpcode] = Image.createImage(buffer.toString());

                        } catch (IOException e) {
                        }
                        break;
                }
            } else {
                nOpcode = queue[i++];

                switch (nOpcode) {
                    case 0:
                        // Java evaluates arguments left to right, so each i++ reads the next short
                        // in order, high part before low part.
                        g.setClip(queue[i++] << 16 | queue[i++], queue[i++] << 16 | queue[i++], queue[i++],
                                queue[i++]);
                        break;
                    case 1:
                        // Rebuilds 0xRRGGBB from the three stored components.
                        g.setColor(queue[i++] << 16 | queue[i++] << 8 | queue[i++]);
                        break;
                    case 2:
                        g.setFont(Font.getFont(queue[i++] << 16 | queue[i++], queue[i++] << 16 | queue[i++],
                                queue[i++] << 16 | queue[i++]));
                        break;
                    case 3:
                        g.drawRect(queue[i++] << 16 | queue[i++], queue[i++] << 16 | queue[i++], queue[i++], queue[i++]);
                        break;
                    case 4:
                        g.fillRect(queue[i++] << 16 | queue[i++], queue[i++] << 16 | queue[i++], queue[i++], queue[i++]);
                        break;
                    case 5:
                        g.drawLine(queue[i++] << 16 | queue[i++], queue[i++] << 16 | queue[i++],
                                queue[i++] << 16 | queue[i++], queue[i++] << 16 | queue[i++]);
                        break;
                    case 6:
                        g.drawChar((char) queue[i++], queue[i++] << 16 | queue[i++], queue[i++] << 16 | queue[i++],
                                queue[i++] << 16 | queue[i++]);
                        break;
                    case 7:
                        g.drawImage(imList[queue[i++]], queue[i++] << 16 | queue[i++], queue[i++] << 16 | queue[i++],
                                Graphics.TOP | Graphics.LEFT);
                        break;
                    case 8:
                        imList[queue[i++]] = null;
                        System.gc();
                        break;
                }
            }
        }

        // Because the queue is emptied here, every repaint must re-queue its whole frame; a paint
        // with nothing queued only applies the offset.
        nPos = 0;
    }

    /**
     * Queues black single-pixel lines in a checkerboard over the rectangle, each row shifted one
     * pixel from the row above; e.g. with x = 0, y = 0, row 0 draws 0, 2, 4 and row 1 draws 1, 3,
     * 5. Each pixel costs a 9-short drawLine command, so large areas need a large queue.
     */
    public void drawMask2(int x, int y, int w, int h) {
        resetClip();
        setColor(0x000000);
        for (int j = y; j < y + h; j++) {
            for (int i = x + (j % 2); i < x + w; i += 2) {
                drawLine(i, j, i, j);
            }
        }
    }
}
