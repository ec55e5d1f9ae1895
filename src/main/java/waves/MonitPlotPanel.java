/*
 * Draws a horizontally scrollable time-series plot of the rows of MonitoringTableModel.data inside
 * a JViewport. Each series whose WavesJFrame checkbox is selected gets a track, with optional
 * max/min level lines, a dashed grid, time ticks and axis labels. The horizontal scale is
 * zoomScale/16 pixels per sample, or one pixel per sampleStep samples when zoomScale is 0.
 * paintComponent stores the view geometry and the visible index range in fields that drawGraph and
 * the draw helpers then read, so those helpers rely on an earlier paint. Mouse handlers show an
 * HTML tooltip and keep a pixel selection band in step with monitDataTable's row selection, while
 * renderImage exports the visible part with a legend.
 */
package waves;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.Stroke;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.awt.event.MouseWheelEvent;
import java.awt.event.MouseWheelListener;
import java.awt.image.BufferedImage;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JViewport;
import javax.swing.JWindow;
import javax.swing.SwingConstants;
import javax.swing.UIManager;

/**
 * Listens to its own mouse and motion events, which the constructor registers on itself.
 */
public class MonitPlotPanel extends JPanel implements MouseListener, MouseMotionListener, MouseWheelListener {

    /**
     * Copy of the viewport's view rectangle, taken at each paint; the zoom methods use it to work
     * out where to scroll after rescaling.
     */
    private Rectangle visRect = new Rectangle();
    /**
     * Target rectangle that the next paint scrolls into view after a zoom change.
     */
    private Rectangle zoomRect = new Rectangle();
    /**
     * Set by the zoom methods and cleared by paintComponent once it has scrolled, so the scroll
     * happens at paint time after revalidate has applied the new width.
     */
    private boolean scrollPending;
    /**
     * Multiplier for log10 ratios in dB mode, either 10 or 20. Only the log branch of setMinMax
     * sets it.
     */
    private float dbFactor;
    private int itemCount;
    /**
     * Pixels per 16 samples, a power of two from 1 to 1024, or 0 for the compressed mode that uses
     * sampleStep. For example, 16 gives 1 px per sample, 1024 gives 64 px, and 1 gives one pixel
     * per 16 samples.
     */
    private int zoomScale = 16;
    /**
     * Samples per pixel, used only while zoomScale is 0.
     */
    private int sampleStep = 1;
    /**
     * Width left of the plot for the value labels; setMinMax recomputes it to fit the label
     * format.
     */
    private int leftMargin = 50;
    /**
     * paintComponent resets this on every paint to 32 when a right-hand axis is shown, and to 8
     * otherwise.
     */
    private int rightMargin = 8;
    private int bottomMargin = 28;
    private int topMargin = 12;
    /**
     * Number of horizontal levels including the bottom and top edges, so 11 gives 10 intervals.
     */
    private int gridCount = 11;
    /**
     * Number of samples across the visible plot width, derived on each paint.
     */
    private int visibleCount;
    /**
     * Index of the first sample at or right of the visible plot's left edge, derived on each
     * paint.
     */
    private int firstIndex;
    /**
     * firstIndex + visibleCount. It can exceed itemCount, so every loop that reads data also
     * checks against itemCount.
     */
    private int lastIndex;
    /**
     * Either 0 or 1 so it can be used as a factor: (useFahrenheit + 1) doubles the temperature
     * axis padding in Fahrenheit.
     */
    private int useFahrenheit;
    /**
     * Top of the main axis. In dB mode it stays the raw maxIso that values are divided by, while
     * axisMin holds the negative dB bottom.
     */
    private float axisMax;
    private float axisMin;
    /**
     * Temperature axis range, rounded to whole degrees in the constructor.
     */
    private float tempMin;
    private float tempMax;
    /**
     * Top of the index axis, whose bottom is always 0.
     */
    private float idxMax;
    /**
     * Graphics copy used for the current paint. drawLevel and drawLevelTemp read its font to place
     * their labels.
     */
    private Graphics2D currentGraphics;
    /**
     * Format for the left-axis labels, chosen by setMinMax.
     */
    private String labelFormat;
    /**
     * Width and x offset of the viewport's view rectangle in panel coordinates. Everything pinned
     * to the visible area, such as the frame, margins and level lines, is drawn relative to viewX.
     */
    private int viewWidth;
    private int viewX;
    /**
     * A {1} dash gives 1 px on, 1 px off for the grid; the {1, 2, 3} pattern cycles these on/off
     * lengths for the level lines.
     */
    private float[] shortDash = {1};
    private float[] longDash = {1, 2, 3};
    /**
     * Borderless window owned by the main frame that holds the tooltip label; it is built once and
     * shown or disposed as the mouse moves.
     */
    private JWindow tipWindow;
    private JLabel tipLabel;
    /**
     * Selection band in panel x pixels, with -1 meaning none. selStart is the anchor set on press
     * and selEnd follows drags, so selEnd may be left of selStart.
     */
    private int selStart;
    private int selEnd;
    /**
     * Point of the latest press or drag.
     */
    private Point lastPoint;
    private Stroke thinStroke;
    private Stroke thickStroke;
    private Stroke dashedStroke;
    private Stroke markerStroke;
    /**
     * True until the first paint, which may zoom out one step once the viewport width is known.
     */
    private boolean initialZoomPending = true;
    /**
     * Legend box backgrounds with alpha 140, dark for the normal image and light for the grey one.
     */
    private Color legendBgDark = new Color(0,0,0,140);
    private Color legendBgLight = new Color(255,255,255,140);

    /**
     * samples is the row count of MonitoringTableModel.data; height becomes the preferred height.
     * The temperature and index axis ranges are fixed here from the model's min/max fields, so
     * changes to those later are not picked up.
     */
    public MonitPlotPanel(int samples, int height) {
        super();
        itemCount = samples;
        setOpaque(true);
        setBackground(Color.BLACK);
        // Picks the power-of-two scale that makes the plot between 513 and 1024 px wide for 17 to
        // 16384 samples. For example, 300 samples falls in the >256 step, so zoomScale is 32 and
        // the plot is 32*300/16 = 600 px. At most 16 samples gives 64 px per sample, and above
        // 16384 the plot grows past 1024 px.
        if (itemCount > 8192)
            zoomScale = 1;
        else if (itemCount > 4096)
            zoomScale = 2;
        else if (itemCount > 2048)
            zoomScale = 4;
        else if (itemCount > 1024)
            zoomScale = 8;
        else if (itemCount > 512)
            zoomScale = 16;
        else if (itemCount > 256)
            zoomScale = 32;
        else if (itemCount > 128)
            zoomScale = 64;
        else if (itemCount > 64)
            zoomScale = 128;
        else if (itemCount > 32)
            zoomScale = 256;
        else if (itemCount > 16)
            zoomScale = 512;
        else
            zoomScale = 1024;
        // Integer arithmetic sets the plot width to zoomScale*itemCount/16. leftMargin is still
        // its initial 50 here, because setMinMax runs below.
        setPreferredSize(new Dimension(leftMargin + rightMargin + zoomScale * itemCount / 16, height));
        // Bit 0x8000 of keybStop on the monitDat entry picked by the 1-based spinner selects
        // Fahrenheit labels and doubled padding.
        useFahrenheit = (WavesJFrame.monitDat[(Integer) WavesJFrame.monitSpinner.getValue() - 1].keybStop & 0x8000) != 0 ? 1 : 0;
        // The axis is centred on the mean of the recorded extremes and padded by an amount that
        // grows with their spread, with +0.5 and int truncation rounding each end. For example,
        // minT 20 and maxT 26 in Celsius give mean 23 and delta 6, so the axis runs from 16 to 30.
        float mean = (MonitoringTableModel.maxT + MonitoringTableModel.minT) / 2;
        float deltaT = MonitoringTableModel.maxT - MonitoringTableModel.minT;
        if (deltaT < 1.0f) {
            tempMax = (int) (mean + 2 * (useFahrenheit + 1) + 0.5f);
            tempMin = (int) (mean - 2 * (useFahrenheit + 1) + 0.5f);
        } else if (deltaT < 10.0f) {
            tempMax = (int) (mean + 7 * (useFahrenheit + 1) + 0.5f);
            tempMin = (int) (mean - 7 * (useFahrenheit + 1) + 0.5f);
        } else {
            tempMax = (int) (mean + ((deltaT / 2) + 5) * (useFahrenheit + 1) + 0.5f);
            tempMin = (int) (mean - ((deltaT / 2) + 5) * (useFahrenheit + 1) + 0.5f);
        }
        // Truncating maxIdx and adding 1 puts the top of the index axis at the next whole number
        // above the maximum: 2.7 gives 3.0, and 3.0 gives 4.0.
        idxMax = (int)MonitoringTableModel.maxIdx + 1.0f;
        // Must run before the first paint, since it sets leftMargin, labelFormat and the axis
        // range that drawGraph uses.
        setMinMax();
        addMouseListener(this);
        addMouseMotionListener(this);
        tipWindow = new JWindow(WavesJFrame.wJF);
        tipWindow.setAlwaysOnTop(true);
        tipLabel = new JLabel();
        tipLabel.setHorizontalAlignment(SwingConstants.CENTER);
        tipLabel.setOpaque(true);
        tipLabel.setBackground(UIManager.getColor("ToolTip.background"));
        tipLabel.setBorder(UIManager.getBorder("ToolTip.border"));
        tipLabel.setFont( new Font("Monospaced", Font.PLAIN, 12));
        tipWindow.add(tipLabel);
        thinStroke = new BasicStroke(1.0f);
        thickStroke = new BasicStroke(2.0f);
        // Miter limit 10 and phase 0 are the usual BasicStroke defaults; only the dash arrays
        // differ between these two strokes.
        dashedStroke = new BasicStroke(1.0f, BasicStroke.CAP_BUTT, BasicStroke.JOIN_MITER, 10.0f, shortDash, 0.0f);
        markerStroke = new BasicStroke(1.0f, BasicStroke.CAP_BUTT, BasicStroke.JOIN_MITER, 10.0f, longDash, 0.0f);
        setFont(new Font("Tahoma", Font.PLAIN, 11));
    }

    /**
     * Scrolls to any pending zoom target, derives the visible index range, fills the selection
     * band, then draws the graph on a graphics copy. The parent must be a JViewport, or the casts
     * below throw ClassCastException.
     */
    @Override
    protected void paintComponent(Graphics g) {
        super.paintComponent(g);
        // Scrolling here rather than in the zoom methods lets the revalidated width take effect
        // first.
        if (scrollPending) {
            this.scrollRectToVisible(zoomRect);
            scrollPending = false;
        }
        visRect.setBounds(((JViewport)getParent()).getViewRect());
        viewWidth = ((JViewport)getParent()).getViewRect().width;
        viewX = ((JViewport)getParent()).getViewRect().x;
        currentGraphics = (Graphics2D) g.create();
        currentGraphics.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        // Set before visibleCount is computed, because the visible plot width depends on it.
        rightMargin = WavesJFrame.tPlotCheckBox.isSelected() || WavesJFrame.idxPlotCheckBox.isSelected() ? 32 : 8;
        // In compressed mode the whole record fits in the view, so all samples are visible from
        // index 0.
        if (zoomScale == 0) {
            firstIndex = 0;
            visibleCount = itemCount;
        } else {
            // Scales itemCount by the visible fraction of the plot width. For example, a 1000-px
            // plot with 500 px visible and 1000 samples gives 500, which then becomes 501.
            visibleCount = (int) (itemCount * ((float) (viewWidth - leftMargin - rightMargin) / (getWidth() - leftMargin - rightMargin))+0.5f);
            // One extra sample so that the partly visible segment at the right edge is drawn.
            if (visibleCount < itemCount)
                visibleCount++;
            // Rounds 16*viewX/zoomScale up, because sample i sits at x = leftMargin +
            // i*zoomScale/16. For example, viewX 3 and zoomScale 32 give 48/32, which has a
            // remainder and so becomes 2.
            firstIndex = 16 * viewX / zoomScale;
            if (16 * viewX % zoomScale != 0)
                firstIndex++;
        }
        lastIndex = firstIndex + visibleCount;
        currentGraphics.setColor(Color.BLUE);
        // The band is filled before drawGraph so that the tracks appear on top of it. Both ends
        // must be set, and the height spans the plot area only.
        if (selStart >= 0 && selEnd >= 0) {
            // A leftward drag leaves selEnd below selStart, so the rectangle starts from the
            // smaller of the two.
            if (selStart <= selEnd)
                currentGraphics.fillRect(selStart, topMargin, selEnd - selStart + 1, getHeight() - 1 - topMargin - bottomMargin);
            else
                currentGraphics.fillRect(selEnd, topMargin, selStart - selEnd + 1, getHeight() - 1 - topMargin - bottomMargin);
        }
        drawGraph(currentGraphics, false);
        currentGraphics.dispose();
        // Only on the first paint, once viewWidth is known: if there are more samples than plot
        // pixels, the view zooms out by exactly one step. The repaint that follows does not repeat
        // this, because the flag is already false.
        if (initialZoomPending) {
            initialZoomPending = false;
            if (itemCount > viewWidth - leftMargin - rightMargin) {
                xZoomMinus();
            }
        }
    }

    /**
     * grey selects the export palette, with a white background, darker series colours and black
     * text. Drawing order matters: frame, grid and time ticks come first; then the tracks, each
     * drawn over the ones before it; then the margin strips are refilled to hide segment ends that
     * spill into them; and the axis labels are drawn last.
     */
    public void drawGraph(Graphics2D g2d, boolean grey) {
        if (grey) {
            g2d.setColor(Color.WHITE);
            g2d.fillRect(viewX, 0, viewWidth, getHeight());
        }
        g2d.setColor(!grey ? Color.LIGHT_GRAY : Color.BLACK);
        // The frame follows the visible area, so it is placed at viewX in panel coordinates.
        g2d.drawRect(viewX + leftMargin, topMargin, viewWidth - leftMargin - rightMargin, getHeight() - bottomMargin - topMargin);
        // Grid
        g2d.setStroke(dashedStroke);
        // Draws only the inner levels 1 to gridCount-2, since the frame draws the edges. With a
        // plot height of 200, j = 3 lands at 200*0.7 = 140 px below topMargin.
        for (int j = 1; j < gridCount - 1; j++) {
            g2d.drawLine(viewX + leftMargin, topMargin + (int) ((getHeight() - bottomMargin - topMargin) * (1.0 - (float) j / (gridCount - 1)) + 0.5), viewX + viewWidth - 1  - rightMargin, topMargin+(int) ((getHeight() - bottomMargin - topMargin) * (1.0 - (float) j / (gridCount - 1)) + 0.5));
        }
        // Ticks fall every 1024/zoomScale samples, which is always every 64 px; for example,
        // zoomScale 16 gives a tick every 64 samples. In compressed mode they fall every
        // 64*sampleStep samples. Index 0 is skipped because it lies on the frame edge.
        for (int index = firstIndex; index < lastIndex && index < itemCount; index++) {
            if (index != 0 && (zoomScale > 0 && index % (1024 / zoomScale) == 0 || zoomScale == 0 && index % (64 * sampleStep) == 0)) {
                // The timestamp string is split: characters from 10 to the end go on the first row
                // (the tooltip calls this Time) and the first 8 on the second row (Date). Strings
                // shorter than 10 characters would throw here.
                char[] chars = MonitoringTableModel.data[index][1].toString().substring(10, MonitoringTableModel.data[index][1].toString().length()).toCharArray();
                char[] ch = MonitoringTableModel.data[index][1].toString().substring(0, 8).toCharArray();
                g2d.drawLine(leftMargin + (zoomScale > 0 ? index * zoomScale / 16 : index / sampleStep), topMargin, leftMargin + (zoomScale > 0 ? index * zoomScale / 16 : index / sampleStep), getHeight() - 1 - bottomMargin);
                // Takes a quarter of length times font size as half the text width, to roughly
                // centre the label under the tick.
                g2d.drawChars(chars, 0, chars.length, leftMargin + (zoomScale > 0 ? index * zoomScale / 16 : index / sampleStep) - (int)(0.25f * chars.length * g2d.getFont().getSize()), getHeight() - 1 - bottomMargin + g2d.getFont().getSize() + 3);
                g2d.drawChars(ch, 0, ch.length, leftMargin + (zoomScale > 0 ? index * zoomScale / 16 : index / sampleStep) - (int)(0.25f * ch.length * g2d.getFont().getSize()), getHeight() - 1 - bottomMargin + g2d.getFont().getSize() + g2d.getFont().getSize() + 3);
            }
        }
        if (WavesJFrame.idxPlotCheckBox.isSelected()) {
            g2d.setColor(!grey ? WavesJFrame.idxPlotCheckBox.getForeground() : WavesJFrame.idxPlotCheckBox.getForeground().darker());
            g2d.setStroke(thinStroke);
            // The index track and its level lines use the fixed range 0 to idxMax; the labels use
            // column slot 5.
            drawIdx(idxMax, 0.0f, g2d);
            g2d.setStroke(markerStroke);
            // Level labels are placed in horizontal slots by their col argument (col*10*font
            // size), so each series' max/min values appear in their own column.
            if (WavesJFrame.maxPlotCheckBox.isSelected())
                drawLevelTemp(MonitoringTableModel.maxIdx, idxMax, 0.0f, true, 5, g2d);
            if (WavesJFrame.minPlotCheckBox.isSelected())
                drawLevelTemp(MonitoringTableModel.minIdx, idxMax, 0.0f, false, 5, g2d);
        }
        if (WavesJFrame.tPlotCheckBox.isSelected()) {
            g2d.setColor(!grey ? Color.RED : Color.RED.darker());
            g2d.setStroke(thinStroke);
            drawTemp(tempMax, tempMin, g2d);
            g2d.setStroke(markerStroke);
            if (WavesJFrame.maxPlotCheckBox.isSelected())
                drawLevelTemp(MonitoringTableModel.maxT, tempMax, tempMin, true, 5, g2d);
            if (WavesJFrame.minPlotCheckBox.isSelected())
                drawLevelTemp(MonitoringTableModel.minT, tempMax, tempMin, false, 5, g2d);
        }
        if (WavesJFrame.zPlotCheckBox.isSelected()) {
            g2d.setColor(!grey ? Color.MAGENTA : Color.MAGENTA.darker());
            g2d.setStroke(thinStroke);
            // Column 4 of each data row is plotted here, with 3, 2, 5 and 6 for the following
            // series. They all share axisMax/axisMin, which setMinMax derives from the ISO
            // extremes.
            drawTrack(4, axisMax, axisMin, g2d);
            g2d.setStroke(markerStroke);
            if (WavesJFrame.maxPlotCheckBox.isSelected())
                drawLevel(MonitoringTableModel.maxZ, axisMax, 0.0f, true, 4, g2d);
            if (WavesJFrame.minPlotCheckBox.isSelected())
                drawLevel(MonitoringTableModel.minZ, axisMax, 0.0f, false, 4, g2d);
        }
        if (WavesJFrame.yPlotCheckBox.isSelected()) {
            g2d.setColor(!grey ? Color.CYAN : Color.CYAN.darker());
            g2d.setStroke(thinStroke);
            drawTrack(3, axisMax, axisMin, g2d);
            g2d.setStroke(markerStroke);
            if (WavesJFrame.maxPlotCheckBox.isSelected())
                drawLevel(MonitoringTableModel.maxY, axisMax, 0.0f, true, 3, g2d);
            if (WavesJFrame.minPlotCheckBox.isSelected())
                drawLevel(MonitoringTableModel.minY, axisMax, 0.0f, false, 3, g2d);
        }
        if (WavesJFrame.xPlotCheckBox.isSelected()) {
            g2d.setColor(!grey ? Color.YELLOW : Color.YELLOW.darker());
            g2d.setStroke(thinStroke);
            drawTrack(2, axisMax, axisMin, g2d);
            g2d.setStroke(markerStroke);
            if (WavesJFrame.maxPlotCheckBox.isSelected())
                drawLevel(MonitoringTableModel.maxX, axisMax, 0.0f, true, 2, g2d);
            if (WavesJFrame.minPlotCheckBox.isSelected())
                drawLevel(MonitoringTableModel.minX, axisMax, 0.0f, false, 2, g2d);
        }
        if (WavesJFrame.isoPlotCheckBox.isSelected()) {
            g2d.setColor(!grey ? Color.GREEN : Color.GREEN.darker());
            g2d.setStroke(thickStroke);
            drawTrack(5, axisMax, axisMin, g2d);
            g2d.setStroke(markerStroke);
            if (WavesJFrame.maxPlotCheckBox.isSelected())
                drawLevel(MonitoringTableModel.maxIso, axisMax, 0.0f, true, 1, g2d);
            if (WavesJFrame.minPlotCheckBox.isSelected())
                drawLevel(MonitoringTableModel.minIso, axisMax, 0.0f, false, 1, g2d);
        }
        if (WavesJFrame.avgPlotCheckBox.isSelected()) {
            g2d.setColor(!grey ? Color.ORANGE : Color.ORANGE.darker());
            g2d.setStroke(thickStroke);
            drawTrack(6, axisMax, axisMin, g2d);
            g2d.setStroke(markerStroke);
            if (WavesJFrame.maxPlotCheckBox.isSelected())
                drawLevel(MonitoringTableModel.maxAvg, axisMax, 0.0f, true, 0, g2d);
            if (WavesJFrame.minPlotCheckBox.isSelected())
                drawLevel(MonitoringTableModel.minAvg, axisMax, 0.0f, false, 0, g2d);
        }
        // Refills the margin strips in the background colour to cover track segments that were
        // drawn past the frame, before the labels go on top. The strips start at topMargin so the
        // unit text above stays clear.
        g2d.setColor(!grey ? Color.BLACK : Color.WHITE);
        g2d.fillRect(viewX, topMargin, leftMargin, getHeight());
        // The right strip starts one pixel past the frame's right edge, so the frame line is kept.
        g2d.fillRect(viewX + viewWidth - rightMargin + 1, topMargin, rightMargin, getHeight());
        g2d.setColor(!grey ? Color.LIGHT_GRAY : Color.BLACK);
        char[] leg;
        // Labels levels 0 to gridCount-2; the top level has no number because the unit text sits
        // above it instead.
        for(int j = 0; j < gridCount - 1; j++) {
            if (WavesJFrame.logScaleRadioButton.isSelected()) {
                // dB labels step evenly from axisMin to 0. For example, with axisMin -60 the step
                // is 6, so j = 1 gives -54 and j = 9 gives -6. Level 0 is left blank.
                if (j > 0)
                    leg = String.format(labelFormat, (int)(-(gridCount - 1 - j) * (-axisMin / 10.0))).toCharArray();
                else
                    leg = " ".toCharArray();
            } else {
                // Linear labels are axisMax*j/10 in labelFormat; commas are replaced so locales
                // that use a decimal comma still print a dot.
                leg = String.format(labelFormat, axisMax * j / (gridCount - 1)).replace(',', '.').toCharArray();
            }
            // The baseline is half a font size below the grid line, so the text is roughly centred
            // on it.
            g2d.drawChars(leg, 0, leg.length, viewX + 3, topMargin + (int) ((getHeight() - bottomMargin - topMargin) * (1.0 - (float) j / (gridCount - 1)) + 0.5) + g2d.getFont().getSize() / 2 - 1);
        }
        if (WavesJFrame.logScaleRadioButton.isSelected()) {
                leg = "dB".toCharArray();
        } else {
            // The unit comes from Const.monitUnitLabel for the pN of the monitDat entry that the
            // spinner currently selects.
            leg =  Const.monitUnitLabel(WavesJFrame.monitDat[(int) WavesJFrame.monitSpinner.getValue() - 1].pN).toCharArray();
        }
        g2d.drawChars(leg, 0, leg.length, viewX + 3, g2d.getFont().getSize());
        // The right axis shows temperature when T is selected and falls back to the index only
        // otherwise, although both tracks are still drawn with their own scales.
        if (WavesJFrame.tPlotCheckBox.isSelected()) {
            for(int j = 0; j < gridCount - 1; j++) {
                // Temperature labels run from tempMin in tenths of the span, with one decimal.
                leg = String.format("%3.1f", tempMin + (tempMax - tempMin) * j / (gridCount - 1)).replace(',', '.').toCharArray();
                g2d.drawChars(leg, 0, leg.length, viewX + viewWidth - rightMargin + 4, topMargin + (int) ((getHeight() - bottomMargin - topMargin) * (1.0 - (float) j / (gridCount - 1)) + 0.5) + g2d.getFont().getSize() / 2 - 1);
            }
            leg = (useFahrenheit == 0 ? "T(\u00B0C)" : "T(\u00B0F)").toCharArray();
            g2d.drawChars(leg, 0, leg.length, viewX + viewWidth - rightMargin + 2, g2d.getFont().getSize());
        } else if (WavesJFrame.idxPlotCheckBox.isSelected()) {
            for(int j = 0; j < gridCount - 1; j++) {
                leg = String.format("%3.2f", 0.0f + idxMax * j / (gridCount - 1)).replace(',', '.').toCharArray();
                g2d.drawChars(leg, 0, leg.length, viewX + viewWidth - rightMargin + 4, topMargin + (int) ((getHeight() - bottomMargin - topMargin) * (1.0 - (float) j / (gridCount - 1)) + 0.5) + g2d.getFont().getSize() / 2 - 1);
            }
            leg = (WavesJFrame.idxPlotCheckBox.getText()).toCharArray();
            g2d.drawChars(leg, 0, leg.length, viewX + viewWidth - rightMargin + 4, g2d.getFont().getSize());
            // Characters 8 to 10 of refLevMonLabel's text appear as a second header line, so that
            // text must have at least 11 characters.
            leg = WavesJFrame.refLevMonLabel.getText().substring(8, 11).toCharArray();
            g2d.drawChars(leg, 0, leg.length, viewX + viewWidth - rightMargin + 4, g2d.getFont().getSize() + 11);
        }
    }

    /**
     * column is the column of MonitoringTableModel.data to plot. Each step draws the segment from
     * sample i to i + 1. The loop starts one sample left of the view so the entering segment
     * shows, and stops at itemCount - 1 because i + 1 is read. A negative value at either end
     * skips the segment, leaving a gap.
     */
    public void drawTrack(int column, float ymax, float ymin, Graphics2D g2d) {
        float y1, y2;
        // At least two visible samples are needed to draw a segment.
        if(visibleCount > 1) {
            // These guards keep the divisor ymax - ymin positive.
            if (ymax == 0.0f)
                ymax = 1.0f;
            if (ymax <= ymin)
                ymax = ymin + 1.0f;
            for(int i = (firstIndex > 0 ? firstIndex - 1 : firstIndex ); i < (lastIndex < itemCount ? lastIndex : itemCount - 1); i++) {
                y1 = (Float)MonitoringTableModel.data[i][column];
                y2 = (Float)MonitoringTableModel.data[i + 1][column];
                // In dB mode each value becomes dbFactor*log10(value/ymax), so ymax maps to 0 dB;
                // anything below ymin is clamped to the bottom, which includes a zero value, since
                // its log is negative infinity. For example, with factor 20 a value of ymax/100 is
                // -40 dB; with ymin -60 that lies one third of the way up.
                if (WavesJFrame.logScaleRadioButton.isSelected()) {
                    if (y1 < 0.0f || y2 < 0.0f)
                        continue;
                    y1 = (float) (dbFactor * Math.log10(y1 / ymax));
                    y2 = (float) (dbFactor * Math.log10(y2 / ymax));
                    if (y1 < ymin)
                        y1 = ymin;
                    if (y2 < ymin)
                        y2 = ymin;
                    // (y - ymin)/-ymin maps ymin..0 dB onto bottom..top. setMinMax always makes
                    // axisMin -10 or lower in dB mode, so the divisor is positive.
                    g2d.drawLine(leftMargin + (zoomScale > 0 ? i * zoomScale / 16 : i / sampleStep), topMargin + (int) ((getHeight() - bottomMargin - topMargin) * (1.0 - (float) (y1 - ymin) / -ymin) + 0.5), leftMargin + (zoomScale > 0 ? (i + 1) * zoomScale / 16 : (i + 1) / sampleStep), topMargin + (int) ((getHeight() - bottomMargin - topMargin) * (1.0 - (float) (y2 - ymin) / -ymin) + 0.5));
                    // Each sample gets a small circle once zoomScale reaches 128, which is at
                    // least 8 px per sample.
                    if (zoomScale > 64)
                        g2d.drawOval(leftMargin + i * zoomScale / 16 - 2, topMargin + (int) ((getHeight() - bottomMargin - topMargin) * (1.0 - (float) (y1 - ymin) / -ymin) + 0.5) - 2, 4, 4);
                } else {
                    if (y1 < 0.0f || y2 < 0.0f)
                        continue;
                    // The linear mapping puts ymin at the bottom of the plot and ymax at the top;
                    // values are not clamped.
                    g2d.drawLine(leftMargin + (zoomScale > 0 ? i * zoomScale / 16 : i / sampleStep), topMargin + (int) ((getHeight() - bottomMargin - topMargin) * (1.0 - (float) (y1 - ymin) / (ymax - ymin)) + 0.5), leftMargin + (zoomScale > 0 ? (i + 1) * zoomScale / 16 : (i + 1) / sampleStep), topMargin + (int) ((getHeight() - bottomMargin - topMargin) * (1.0 - (float) (y2 - ymin) / (ymax - ymin)) + 0.5));
                    if (zoomScale > 64)
                        g2d.drawOval(leftMargin + i * zoomScale / 16 - 2, topMargin + (int) ((getHeight() - bottomMargin - topMargin) * (1.0 - (float) (y1 - ymin) / (ymax - ymin)) + 0.5) - 2, 4, 4);
                }
            }
        }
    }

    /**
     * Plots column 7 against the temperature range. Unlike drawTrack, it does not skip negative
     * values, so temperatures below zero are drawn.
     */
    public void drawTemp(float ymax, float ymin, Graphics2D g2d) {
        float y1, y2;
        if(visibleCount > 1) {
            // A top of zero is kept when the axis lies below it, as for temperatures under zero.
            if (ymax == 0.0f && ymin == 0.0f)
                ymax = 1.0f;
            if (ymax <= ymin)
                ymax = ymin + 1.0f;
            for(int i = (firstIndex > 0 ? firstIndex - 1 : firstIndex ); i < (lastIndex < itemCount ? lastIndex : itemCount - 1); i++) {
                y1 = (Float)MonitoringTableModel.data[i][7];
                y2 = (Float)MonitoringTableModel.data[i + 1][7];
                g2d.drawLine(leftMargin + (zoomScale > 0 ? i * zoomScale / 16 : i / sampleStep), topMargin + (int) ((getHeight() - bottomMargin - topMargin) * (1.0 - (float) (y1 - ymin) / (ymax - ymin)) + 0.5), leftMargin + (zoomScale > 0 ? (i + 1) * zoomScale / 16 : (i + 1) / sampleStep), topMargin + (int) ((getHeight() - bottomMargin - topMargin) * (1.0 - (float) (y2 - ymin) / (ymax - ymin)) + 0.5));
                if (zoomScale > 64)
                    g2d.drawOval(leftMargin + i * zoomScale / 16 - 2, topMargin + (int) ((getHeight() - bottomMargin - topMargin) * (1.0 - (float) (y1 - ymin) / (ymax - ymin)) + 0.5) - 2, 4, 4);
            }
        }
    }

    /**
     * Plots column 8 against 0 to idxMax, with the same segment loop and guards as drawTrack but
     * with no skipping of negative values.
     */
    public void drawIdx(float ymax, float ymin, Graphics2D g2d) {
        float y1, y2;
        if(visibleCount > 1) {
            if (ymax == 0.0f)
                ymax = 1.0f;
            if (ymax <= ymin)
                ymax = ymin + 1.0f;
            for (int i = (firstIndex > 0 ? firstIndex - 1 : firstIndex ); i < (lastIndex < itemCount ? lastIndex : itemCount - 1); i++) {
                y1 = (Float)MonitoringTableModel.data[i][8];
                y2 = (Float)MonitoringTableModel.data[i + 1][8];
                g2d.drawLine(leftMargin + (zoomScale > 0 ? i * zoomScale / 16 : i / sampleStep), topMargin+(int) ((getHeight() - bottomMargin - topMargin) * (1.0 - (float) (y1 - ymin) / (ymax - ymin)) + 0.5), leftMargin + (zoomScale > 0 ? (i + 1) * zoomScale / 16 : (i + 1) / sampleStep), topMargin + (int) ((getHeight() - bottomMargin - topMargin) * (1.0 - (float) (y2 - ymin) / (ymax - ymin)) + 0.5));
                if (zoomScale > 64)
                    g2d.drawOval(leftMargin + i * zoomScale / 16 - 2, topMargin + (int)((getHeight() - bottomMargin - topMargin) * (1.0 - (float) (y1 - ymin) / (ymax - ymin)) + 0.5) - 2, 4, 4);
            }
        }
    }

    /**
     * Draws a horizontal line across the visible plot at level y, with its value as a label.
     * marker true puts the label 3 px above the line (for maxima); false puts it one font size
     * below (for minima). col picks the label's horizontal slot.
     */
    public void drawLevel(float y, float ymax, float ymin, boolean marker, int col, Graphics2D g2d) {
        if(visibleCount > 1) {
            // In dB mode, ymax and ymin are ignored and the axisMax/axisMin pair is used instead.
            if (WavesJFrame.logScaleRadioButton.isSelected()) {
                float amax = axisMax;
                float amin = axisMin;
                if (amax == 0.0f)
                    amax = 1.0f;
                if (amax <= amin)
                    amax = amin + 1.0f;
                // A zero or negative level is set to axisMin or below, so the y > amin test below
                // hides it.
                if (y > 0.0f) {
                    y = (float) (dbFactor * Math.log10(y / amax));
                } else if (y == 0.0f) {
                    y = axisMin;
                } else {
                    y = axisMin - 1.0f;
                }
                // Only levels strictly above the bottom and at most 0 dB are drawn.
                if (y > amin && y <= 0.0f) {
                    g2d.drawLine(viewX + leftMargin, topMargin + (int) ((getHeight() - bottomMargin - topMargin) * (1.0 - (float) (y - amin) / -amin) + 0.5), viewX + viewWidth - rightMargin, topMargin + (int) ((getHeight() - bottomMargin - topMargin) * (1.0 - (float) (y - amin) / -amin) + 0.5));
                    char[] mark = String.format("%.1f",y).toCharArray();
                    // The label offset uses currentGraphics' font, not g2d's, so it stays the same
                    // when renderImage draws with a different font.
                    g2d.drawChars(mark, 0, mark.length, viewX + leftMargin + 5 + col * 10 * currentGraphics.getFont().getSize(), topMargin + (int) ((getHeight() - bottomMargin - topMargin) * (1.0 - (float) (y - amin) / -amin) + 0.5) + (marker ? -3 : currentGraphics.getFont().getSize() + 1));
                }
            } else {
                // A linear level is drawn only when it is zero or above; its label is rounded by
                // Const.roundS using the current pN.
                if (y >= 0.0f) {
                    g2d.drawLine(viewX + leftMargin, topMargin + (int) ((getHeight() - bottomMargin - topMargin) * (1.0 - (float) (y - ymin) / (ymax - ymin)) + 0.5), viewX + viewWidth - rightMargin, topMargin + (int) ((getHeight() - bottomMargin - topMargin) * (1.0 - (float) (y - ymin) / (ymax - ymin)) + 0.5));
                    char[] mark = Const.roundS(y,WavesJFrame.monitDat[(Integer) WavesJFrame.monitSpinner.getValue() - 1].pN).toCharArray();
                    g2d.drawChars(mark, 0, mark.length, viewX + leftMargin + 5 + col * 10 * currentGraphics.getFont().getSize(), topMargin + (int) ((getHeight() - bottomMargin - topMargin) * (1.0 - (float) (y - ymin) / (ymax - ymin)) + 0.5) + (marker ? -3 : currentGraphics.getFont().getSize() + 1));
                }
            }
        }
    }

    /**
     * Works like drawLevel, but for the temperature and index axes, where any value from ymin up is
     * drawn, negative temperatures too. The label is Float.toString of the value, unrounded.
     */
    public void drawLevelTemp(float y, float ymax, float ymin, boolean marker, int col, Graphics2D g2d) {
        if(visibleCount > 1) {
            // Same range guards as drawTemp: a top of zero is only moved when the bottom is also
            // zero.
            if (ymax == 0.0f && ymin == 0.0f)
                ymax = 1.0f;
            if (ymax <= ymin)
                ymax = ymin + 1.0f;
            if (y >= ymin) {
                g2d.drawLine(viewX + leftMargin, topMargin + (int) ((getHeight() - bottomMargin - topMargin) * (1.0 - (float) (y - ymin) / (ymax - ymin)) + 0.5), viewX + viewWidth - rightMargin, topMargin + (int) ((getHeight() - bottomMargin - topMargin) * (1.0 - (float) (y - ymin) / (ymax - ymin)) + 0.5));
                g2d.drawChars(Float.toString(y).toCharArray(), 0, Float.toString(y).toCharArray().length, viewX + leftMargin + 5  + col * 10 * currentGraphics.getFont().getSize(), topMargin + (int) ((getHeight() - bottomMargin - topMargin) * (1.0 - (float) (y - ymin) / (ymax - ymin)) + 0.5)+(marker ? -3 : currentGraphics.getFont().getSize() + 1));
            }
        }
    }

    /**
     * Doubles the horizontal scale, up to 1024, keeping the view centred. From compressed mode it
     * first goes to scale 1. The order is: resize and revalidate, recompute the selection pixels
     * with select, then repaint.
     */
    public void xZoomPlus() {
        if (zoomScale == 0) {
            zoomScale = 1;
            setPreferredSize(new Dimension(leftMargin + rightMargin + itemCount / 16, getPreferredSize().height));
            scrollPending = true;
            // The whole record was in view, so the new view is centred on its middle, itemCount /
            // 32 px right of the left margin at scale 1.
            zoomRect.setBounds(leftMargin + itemCount * zoomScale / 32 - visRect.width / 2, visRect.y + visRect.height, visRect.width, visRect.height);
            revalidate();
            select();
            repaint();
        } else if (zoomScale < 1024) {
            zoomScale <<= 1;
            // Keeps the centre of the view: the old centre x + w/2 doubles to 2x + w, so the new
            // left edge is 2x + w/2. For example, x 300 and w 600 give a new left edge of 900.
            zoomRect.setBounds((int)((2.0 * visRect.x) + (visRect.width / 2.0)), visRect.y + visRect.height, visRect.width, visRect.height);
            setPreferredSize(new Dimension(leftMargin + rightMargin + itemCount * zoomScale / 16, getPreferredSize().height));
            scrollPending = true;
            revalidate();
            select();
            repaint();
        }
    }

    /**
     * Halves the horizontal scale, keeping the view centred. Below scale 1 it switches to
     * compressed mode, but only when the record still does not fit the plot width.
     */
    public void xZoomMinus() {
        if (zoomScale > 1) {
            zoomScale >>= 1;
            // Inverse of the zoom-in centring: the old centre x + w/2 halves to x/2 + w/4, so the
            // new left edge is x/2 - w/4. For example, x 900 and w 600 give 300.
            zoomRect.setBounds((int) (visRect.x / 2.0 - (visRect.width / 4.0)), visRect.y - visRect.height, visRect.width, visRect.height);
            setPreferredSize(new Dimension(leftMargin + rightMargin + itemCount * zoomScale / 16, getPreferredSize().height));
            scrollPending = true;
            revalidate();
            select();
            repaint();
        } else if (zoomScale == 1 && itemCount / 16 > viewWidth - leftMargin - rightMargin) {
            zoomScale = 0;
            // Chooses the smallest whole step that fits the record within the plot width. For
            // example, 100000 samples in a 700-px plot give 142 + 1 = 143 samples per pixel, which
            // is 699 px.
            sampleStep = (itemCount / (viewWidth - leftMargin - rightMargin)) + 1;
            setPreferredSize(new Dimension(leftMargin + rightMargin + itemCount / sampleStep + 1, getPreferredSize().height));
            scrollPending = true;
            revalidate();
            select();
            repaint();
        }
    }

    /**
     * Inverts the sample-to-pixel mapping, rounding to the nearest sample. It returns -1 when x is
     * outside the visible plot or the index is out of range. For example, at zoomScale 32 (2 px
     * per sample), x = leftMargin + 7 gives 3.5 + 0.5, which is sample 4.
     */
    public int getItemIndex(int x) {
        int i;
        if (x < viewX + leftMargin || x > viewX + viewWidth - rightMargin)
            return -1;
        if (zoomScale > 0)
            i = (int) (16 * (float) (x - leftMargin) / zoomScale + 0.5f);
        else
            i = (int) ((x - leftMargin) * sampleStep + 0.5f);
        if (i < 0 || i >= itemCount)
            return -1;
        return i;
    }

    /**
     * Fills the tooltip with the time, date and each selected series' value at the sample under p,
     * then shows it next to the cursor. Outside the plot it hides the tooltip instead.
     */
    public void showToolTip(Point p) {
        int i = getItemIndex(p.x);
        if (i < 0) {
            hideToolTip();
            return;
        }
        String isLabel = WavesJFrame.isoPlotCheckBox.getText();
        // Every dB value, X, Y and Z included, is taken relative to maxIso and not to the
        // channel's own maximum. A negative AVG shows as n/a.
        if (WavesJFrame.logScaleRadioButton.isSelected()) {
            tipLabel.setText(
                    "<HTML><i>Time:</i>\u00A0" + MonitoringTableModel.data[i][1].toString().substring(10, MonitoringTableModel.data[i][1].toString().length()) + '\u00A0' +
                            "<BR><i>Date:</i>\u00A0" + MonitoringTableModel.data[i][1].toString().substring(0, 8) + '\u00A0' +
                            (WavesJFrame.isoPlotCheckBox.isSelected() ? "<BR>\u00A0<i>" + isLabel + ":</i>\u00A0" + String.format("%.1f", (float) (dbFactor * Math.log10((Float) MonitoringTableModel.data[i][5] / MonitoringTableModel.maxIso))).replace(',', '.') + '\u00A0' + "dB\u00A0" : "") +
                            (WavesJFrame.avgPlotCheckBox.isSelected() ? "<BR>\u00A0<i>AVG:</i>\u00A0" + ((Float) MonitoringTableModel.data[i][6] >= 0.0f ? String.format("%.1f", (float) (dbFactor * Math.log10((Float) MonitoringTableModel.data[i][6] / MonitoringTableModel.maxIso))).replace(',', '.') + '\u00A0' + "dB\u00A0" : "n/a\u00A0") : "") +
                            (WavesJFrame.xPlotCheckBox.isSelected() ? "<BR>\u00A0\u00A0\u00A0<i>X:</i>\u00A0" + String.format("%.1f", (float) (dbFactor * Math.log10((Float) MonitoringTableModel.data[i][2] / MonitoringTableModel.maxIso))).replace(',', '.') + '\u00A0' + "dB\u00A0" : "") +
                            (WavesJFrame.yPlotCheckBox.isSelected() ? "<BR>\u00A0\u00A0\u00A0<i>Y:</i>\u00A0" + String.format("%.1f", (float) (dbFactor * Math.log10((Float) MonitoringTableModel.data[i][3] / MonitoringTableModel.maxIso))).replace(',', '.') + '\u00A0' + "dB\u00A0" : "") +
                            (WavesJFrame.zPlotCheckBox.isSelected() ? "<BR>\u00A0\u00A0\u00A0<i>Z:</i>\u00A0" + String.format("%.1f", (float) (dbFactor * Math.log10((Float) MonitoringTableModel.data[i][4] / MonitoringTableModel.maxIso))).replace(',', '.') + '\u00A0' + "dB\u00A0" : "") +
                            (WavesJFrame.tPlotCheckBox.isSelected() ? "<BR>\u00A0\u00A0\u00A0<i>T:</i>\u00A0" + Const.round1((Float) MonitoringTableModel.data[i][7]) + '\u00A0' + (useFahrenheit == 0 ? "\u00B0C" : "\u00B0F") + '\u00A0' : "") +
                            (WavesJFrame.idxPlotCheckBox.isSelected() ? (WavesJFrame.idxPlotCheckBox.getText().equals("WP") ? "<BR>\u00A0\u00A0<i>WP:</i>" : "<BR><i>Ib:</i>") + '\u00A0' + Const.round2((Float) MonitoringTableModel.data[i][8]) + '\u00A0' : "") +
                            "</HTML>");
        } else {
            // Linear values are rounded by Const.roundS and given the unit from
            // Const.monitUnitLabel for the current pN.
            tipLabel.setText(
                    "<HTML><i>Time:</i>\u00A0" + MonitoringTableModel.data[i][1].toString().substring(10, MonitoringTableModel.data[i][1].toString().length()) + '\u00A0' +
                            "<BR><i>Date:</i>\u00A0" + MonitoringTableModel.data[i][1].toString().substring(0, 8) + '\u00A0' +
                            (WavesJFrame.isoPlotCheckBox.isSelected() ? ("<BR>\u00A0<i>" + isLabel + ":</i>\u00A0") + Const.roundS((float) MonitoringTableModel.data[i][5], WavesJFrame.monitDat[(int) WavesJFrame.monitSpinner.getValue() - 1].pN) + '\u00A0' + Const.monitUnitLabel(WavesJFrame.monitDat[(int) WavesJFrame.monitSpinner.getValue() - 1].pN) + '\u00A0' : "") +
                            (WavesJFrame.avgPlotCheckBox.isSelected() ? "<BR>\u00A0<i>AVG:</i>\u00A0" + ((Float) MonitoringTableModel.data[i][6] >= 0.0f ? (Const.roundS((float) MonitoringTableModel.data[i][6], WavesJFrame.monitDat[(int) WavesJFrame.monitSpinner.getValue() - 1].pN) + '\u00A0' + Const.monitUnitLabel(WavesJFrame.monitDat[(int) WavesJFrame.monitSpinner.getValue() - 1].pN)) + '\u00A0' : "n/a\u00A0") : "") +
                            (WavesJFrame.xPlotCheckBox.isSelected() ? ("<BR>\u00A0\u00A0\u00A0<i>X:</i>\u00A0") + Const.roundS((float) MonitoringTableModel.data[i][2], WavesJFrame.monitDat[(int) WavesJFrame.monitSpinner.getValue() - 1].pN) + '\u00A0' + Const.monitUnitLabel(WavesJFrame.monitDat[(int) WavesJFrame.monitSpinner.getValue() - 1].pN) + '\u00A0' : "") +
                            (WavesJFrame.yPlotCheckBox.isSelected() ? ("<BR>\u00A0\u00A0\u00A0<i>Y:</i>\u00A0") + Const.roundS((float) MonitoringTableModel.data[i][3], WavesJFrame.monitDat[(int) WavesJFrame.monitSpinner.getValue() - 1].pN) + '\u00A0' + Const.monitUnitLabel(WavesJFrame.monitDat[(int) WavesJFrame.monitSpinner.getValue() - 1].pN) + '\u00A0' : "") +
                            (WavesJFrame.zPlotCheckBox.isSelected() ? ("<BR>\u00A0\u00A0\u00A0<i>Z:</i>\u00A0") + Const.roundS((float) MonitoringTableModel.data[i][4], WavesJFrame.monitDat[(int) WavesJFrame.monitSpinner.getValue() - 1].pN) + '\u00A0' + Const.monitUnitLabel(WavesJFrame.monitDat[(int) WavesJFrame.monitSpinner.getValue() - 1].pN) + '\u00A0' : "") +
                            (WavesJFrame.tPlotCheckBox.isSelected() ? "<BR>\u00A0\u00A0\u00A0<i>T:</i>\u00A0" + Const.round1((Float) MonitoringTableModel.data[i][7]) + '\u00A0' + (useFahrenheit == 0 ? "\u00B0C" : "\u00B0F") + '\u00A0' : "") +
                            (WavesJFrame.idxPlotCheckBox.isSelected() ? (WavesJFrame.idxPlotCheckBox.getText().equals("WP") ? "<BR>\u00A0\u00A0<i>WP:</i>" : "<BR><i>Ib:</i>") + '\u00A0' + Const.round2((Float) MonitoringTableModel.data[i][8]) + '\u00A0' : "") +
                            "</HTML>");
        }
        // Converts p from panel to screen coordinates, 16 px down and right of the cursor. This
        // changes the caller's Point in place.
        p.x += this.getLocationOnScreen().x + 16;
        p.y += this.getLocationOnScreen().y + 16;
        // pack sizes the window to fit the new label text before it is placed.
        tipWindow.pack();
        tipWindow.setLocation(p);
        tipWindow.setVisible(true);
        repaint();
    }

    /**
     * dispose releases the window's native resources; a later setVisible(true) in showToolTip
     * makes it displayable again.
     */
    public void hideToolTip() {
        tipWindow.dispose();
        repaint();
    }

    @Override
    public void mouseClicked(MouseEvent e) {
    }

    /**
     * A press inside the plot area sets a one-pixel selection at x; a press outside clears it. The
     * repaint and table update happen only when the selection actually changes. The test uses the
     * whole panel width, not just the visible part.
     */
    @Override
    public void mousePressed(MouseEvent e) {
        lastPoint = e.getPoint();
        if (lastPoint.x >= leftMargin && lastPoint.x <= getWidth() - 1 - rightMargin && lastPoint.y >= topMargin && lastPoint.y <= getHeight() - 1 - bottomMargin) {
            if (selStart != lastPoint.x || selEnd != lastPoint.x) {
                selStart = selEnd = lastPoint.x;
                repaint();
                updateTabSel();
            }
        } else {
            if (selStart != -1 || selEnd != -1) {
                selEnd = selStart = -1;
                repaint();
                updateTabSel();
            }
            return;
        }
    }

    @Override
    public void mouseReleased(MouseEvent e) {
    }

    @Override
    public void mouseEntered(MouseEvent e) {
        showToolTip(e.getPoint());
    }

    @Override
    public void mouseExited(MouseEvent e) {
        hideToolTip();
    }

    /**
     * A drag keeps the tooltip up to date. It extends the selection only when the press was inside
     * the plot; points outside the plot area leave selEnd where it was.
     */
    @Override
    public void mouseDragged(MouseEvent e) {
        showToolTip(e.getPoint());
        // A drag that started outside the plot has selStart at -1, so the selection stays empty.
        if (selStart < leftMargin) {
            selEnd = selStart = -1;
            return;
        }
        lastPoint = e.getPoint();
        if (lastPoint.x < leftMargin || lastPoint.x > getWidth() - 1 - rightMargin || lastPoint.y < topMargin || lastPoint.y > getHeight() - 1 - bottomMargin)
            return;
        selEnd = lastPoint.x;
        repaint();
        updateTabSel();
    }

    @Override
    public void mouseMoved(MouseEvent e) {
        showToolTip(e.getPoint());
    }

    @Override
    public void mouseWheelMoved(MouseWheelEvent e) {
    }

    /**
     * Sets the main axis range, label format and leftMargin for either the linear or the dB scale.
     */
    public void setMinMax() {
        if (!WavesJFrame.logScaleRadioButton.isSelected()) {
            axisMin = 0.0f;
            axisMax = MonitoringTableModel.maxIso;
            // With maxIso 0, the calculation below still uses maxIso, so the axis ends at 0.001.
            if (axisMax == 0.0f) {
                axisMax = 0.005f;
            }
            // Below 1, the power is truncated toward zero, so 0.037 gives log10 -1.43, minus 1 is
            // -2.43, which becomes -2. The top is then (int)(3.7 + 1) = 4 units of 0.01, which is
            // 0.04, and the format gets 3 decimals.
            if (axisMax < 1.0f) {
                int power = (int)(Math.log10(axisMax) - 1.0);
                axisMax = (int)(MonitoringTableModel.maxIso / (float) Math.pow(10.0, power) + 1.0f) * ((float) Math.pow(10.0, power));
                leftMargin = (-power + 4) * 6;
                labelFormat = "%." + (-power+1) + "f";
            } else {
                // The top is rounded up to the next step of the leading digit and always lies
                // above maxIso. For example, 37.2 gives 40, and exactly 40 gives 50. The margin is
                // widened by 6 px per digit.
                int power = (int)Math.log10(axisMax);
                axisMax = (int)(MonitoringTableModel.maxIso / (float) Math.pow(10.0, power) + 1.0f) * ((float) Math.pow(10.0, power));
                leftMargin = ((0 == power) ?  24 : (power + 2) * 6);
                labelFormat = (power == 0 ? "%.1f" : "%.0f");
            }
        } else {
            String unit = Const.monitUnitLabel(WavesJFrame.monitDat[(int) WavesJFrame.monitSpinner.getValue() - 1].pN);
            // dbFactor is 10 when the unit string from monitUnitLabel ends in "2", otherwise 20.
            if (unit.endsWith("2"))
                dbFactor = 10;
            else
                dbFactor = 20;
            // If either extreme is not positive, its dB ratio is undefined, so the axis bottom
            // falls back to -100.
            axisMax = MonitoringTableModel.maxIso;
            axisMin = MonitoringTableModel.minIso;
            if (axisMax <= 0.0f || axisMin <= 0.0f)
                axisMin = -100.0f;
            else {
                axisMin = (float) (dbFactor * Math.log10(MonitoringTableModel.minIso / MonitoringTableModel.maxIso));
                // Rounds the dB floor down to the next multiple of 10 below it, limited to -100.
                // For example, a ratio of 0.01 with factor 20 is -40 dB, which becomes -50; the
                // result is always -10 or lower.
                axisMin = ((int) -axisMin / 10 + 1) * -10.0f;
                if (axisMin < -100.0f) axisMin = -100.0f;
            }
            leftMargin = 21;
            labelFormat = "%d";
        }
    }

    /**
     * Maps the table's selected rows to the pixel band, padded by half a sample on each side when
     * zoomed in, and then clamped to the plot. For example, at zoomScale 64 (4 px per sample),
     * rows 10 to 12 give leftMargin + 38 to leftMargin + 50. Below zoomScale 32 the padding is 0.
     * It assumes the selection is one contiguous run starting at getSelectedRow.
     */
    public void select() {
        if (WavesJFrame.monitDataTable.getSelectedRow() < 0) {
            selStart = selEnd = -1;
            return;
        }
        if (zoomScale > 0) {
            selStart = leftMargin + WavesJFrame.monitDataTable.getSelectedRow() * zoomScale / 16 - (zoomScale / 32);
            selEnd = leftMargin + (WavesJFrame.monitDataTable.getSelectedRow() + WavesJFrame.monitDataTable.getSelectedRowCount() - 1) * zoomScale / 16 + (zoomScale / 32);
        } else {
            // In compressed mode the band covers the pixels of the first and last rows, plus one
            // pixel at the end.
            selStart = leftMargin + WavesJFrame.monitDataTable.getSelectedRow() / sampleStep;
            selEnd = leftMargin + ((WavesJFrame.monitDataTable.getSelectedRow() + WavesJFrame.monitDataTable.getSelectedRowCount() - 1) / sampleStep + 1);
        }
        if (selStart < leftMargin) selStart = leftMargin;
        if (zoomScale > 0) {
            if (selEnd > leftMargin + itemCount * zoomScale / 16 - 1) {
                selEnd = leftMargin + itemCount * zoomScale / 16 - 1;
            }
        } else {
            if (selEnd > leftMargin + itemCount / sampleStep - 1) {
                selEnd = leftMargin + itemCount / sampleStep - 1;
            }
        }
    }

    /**
     * Converts the pixel band back to row indices, rounding to the nearest row, and selects them
     * in the table; any part beyond the last row is clamped to it. setRowSelectionInterval accepts
     * the ends in either order, so a leftward drag works too. Without a valid band the table
     * selection is cleared.
     */
    public void updateTabSel() {
        if (selStart >= leftMargin && selEnd >= leftMargin) {
            int xstart, xend;
            if (zoomScale > 0) {
                // For example, at zoomScale 16, a band from leftMargin+5 to leftMargin+9 selects
                // rows 5 to 9.
                xstart = (int) (16 * (float) (selStart - leftMargin) / zoomScale + 0.5f);
                xend = (int) (16 * (float) (selEnd - leftMargin) / zoomScale + 0.5f);
            } else {
                xstart = (int) ((selStart - leftMargin) * sampleStep + 0.5f);
                xend = (int) ((selEnd - leftMargin) * sampleStep + 0.5f);
            }
            if (xstart >= WavesJFrame.monitDataTable.getRowCount() && xend >= WavesJFrame.monitDataTable.getRowCount()) {
                WavesJFrame.monitDataTable.clearSelection();
            } else {
                if (xstart >= WavesJFrame.monitDataTable.getRowCount())
                    xstart = WavesJFrame.monitDataTable.getRowCount() - 1;
                if (xend >= WavesJFrame.monitDataTable.getRowCount())
                    xend = WavesJFrame.monitDataTable.getRowCount() - 1;
                WavesJFrame.monitDataTable.setRowSelectionInterval(xstart, xend);
            }
        } else {
            WavesJFrame.monitDataTable.clearSelection();
        }
        // Makes the scroll target 20 rows tall so that rows following the selection also come into
        // view.
        Rectangle cellRect = (Rectangle)WavesJFrame.monitDataTable.getCellRect(WavesJFrame.monitDataTable.getSelectedRow(), WavesJFrame.monitDataTable.getSelectedColumn(), false).clone();
        cellRect.height *= 20;
        WavesJFrame.monitDataTable.scrollRectToVisible(cellRect);
    }


    /**
     * Paints the graph into an image the size of the panel, adds a legend box in the top right of
     * the visible plot, and returns only the visible columns. It depends on viewX, viewWidth and
     * the index range from the last paint, and it does not include the selection band. drawGraph
     * runs with the image graphics' default font, because the legend font is only set afterwards.
     */
    final BufferedImage renderImage(boolean grey) {
        BufferedImage img = new BufferedImage(this.getWidth(), this.getHeight(), BufferedImage.TYPE_INT_RGB);
        Graphics2D g2d = img.createGraphics();
        g2d.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        drawGraph(g2d, grey);
        g2d.setFont(new Font("Tahoma", Font.BOLD, 13));
        g2d.setStroke(thickStroke);
        // Baseline of the next legend entry; each entry shown moves it down 12 px, so only
        // selected series take up rows.
        int row = 12;
        g2d.setColor(!grey ? legendBgDark : legendBgLight);
        // The 56 x 74 px box fits six 12-px rows and sits just inside the right margin.
        g2d.fillRect(viewX + viewWidth - rightMargin - 56, topMargin + 1, 56, 74);
        if (WavesJFrame.isoPlotCheckBox.isSelected()) {
            String leg = "ISO";
            g2d.setColor(!grey ? Color.GREEN : Color.GREEN.darker());
            // The sample line ends 35 px before the box's right edge and sits 3 px above the text
            // baseline; the name starts 30 px before the edge.
            g2d.drawLine(viewX + viewWidth - rightMargin - 56 + 3, topMargin + row - 3, viewX + viewWidth - rightMargin - 30 - 5, topMargin + row - 3);
            g2d.drawChars(leg.toCharArray(), 0, leg.length(), viewX + viewWidth - rightMargin - 30, topMargin + row);
            row += 12;
        }
        if (WavesJFrame.avgPlotCheckBox.isSelected()) {
            String leg = "AVG";
            g2d.setColor(!grey ? Color.ORANGE : Color.ORANGE.darker());
            g2d.drawLine(viewX + viewWidth - rightMargin - 56 + 3, topMargin + row - 3, viewX + viewWidth - rightMargin - 30 - 5, topMargin + row - 3);
            g2d.drawChars(leg.toCharArray(), 0, leg.length(), viewX + viewWidth - rightMargin - 30, topMargin + row);
            row += 12;
        }
        if (WavesJFrame.idxPlotCheckBox.isSelected()) {
            String leg = WavesJFrame.idxPlotCheckBox.getText();
            g2d.setColor(!grey ? WavesJFrame.idxPlotCheckBox.getForeground() : WavesJFrame.idxPlotCheckBox.getForeground().darker());
            g2d.drawLine(viewX + viewWidth - rightMargin - 56 + 3, topMargin + row - 3, viewX + viewWidth - rightMargin - 30 - 5, topMargin + row - 3);
            g2d.drawChars(leg.toCharArray(), 0, leg.length(), viewX + viewWidth - rightMargin - 30, topMargin + row);
            row += 12;
        }
        if (WavesJFrame.tPlotCheckBox.isSelected()) {
            String leg = "T";
            g2d.setColor(!grey ? Color.RED : Color.RED.darker());
            g2d.drawLine(viewX + viewWidth - rightMargin - 56 + 3, topMargin + row - 3, viewX + viewWidth - rightMargin - 30 - 5, topMargin + row - 3);
            g2d.drawChars(leg.toCharArray(), 0, leg.length(), viewX + viewWidth - rightMargin - 30, topMargin + row);
            row += 12;
        }
        if (WavesJFrame.xPlotCheckBox.isSelected()) {
            String leg = "X";
            g2d.setColor(!grey ? Color.YELLOW : Color.YELLOW.darker());
            g2d.drawLine(viewX + viewWidth - rightMargin - 56 + 3, topMargin + row - 3, viewX + viewWidth - rightMargin - 30 - 5, topMargin + row - 3);
            g2d.drawChars(leg.toCharArray(), 0, leg.length(), viewX + viewWidth - rightMargin - 30, topMargin + row);
            row += 12;
        }
        if (WavesJFrame.yPlotCheckBox.isSelected()) {
            String leg = "Y";
            g2d.setColor(!grey ? Color.CYAN : Color.CYAN.darker());
            g2d.drawLine(viewX + viewWidth - rightMargin - 56 + 3, topMargin + row - 3, viewX + viewWidth - rightMargin - 30 - 5, topMargin + row - 3);
            g2d.drawChars(leg.toCharArray(), 0, leg.length(), viewX + viewWidth - rightMargin - 30, topMargin + row);
            row += 12;
        }
        if (WavesJFrame.zPlotCheckBox.isSelected()) {
            String leg = "Z";
            g2d.setColor(!grey ? Color.MAGENTA : Color.MAGENTA.darker());
            g2d.drawLine(viewX + viewWidth - rightMargin - 56 + 3, topMargin + row - 3, viewX + viewWidth - rightMargin - 30 - 5, topMargin + row - 3);
            g2d.drawChars(leg.toCharArray(), 0, leg.length(), viewX + viewWidth - rightMargin - 30, topMargin + row);
        }
        g2d.dispose();
        // getSubimage shares its pixel data with img, cropping to the visible columns without a
        // copy.
        return img.getSubimage(viewX, 0, viewWidth, img.getHeight());
    }

}
