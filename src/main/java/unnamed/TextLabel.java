/*
 * A map point label that draws its text on one line with Canvas.drawText or, when the measured
 * text is wider than maxTextWidth, wrapped into Android StaticLayouts. The constructor picks the
 * mode, builds layouts for the fill paint and the optional outline paint, and sets boundary to a
 * rectangle around the anchor that depends on position. draw repeats the same width test, so it
 * uses the layouts only when they were built. Colors are tinted through the filter only for the
 * duration of each draw call.
 */
package unnamed;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.os.Build;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;

import org.mapsforge.core.graphics.Display;
import org.mapsforge.core.graphics.Filter;
import org.mapsforge.core.graphics.GraphicUtils;
import org.mapsforge.core.graphics.Matrix;
import org.mapsforge.core.graphics.Position;
import org.mapsforge.core.mapelements.PointTextContainer;
import org.mapsforge.core.mapelements.SymbolContainer;
import org.mapsforge.core.model.Point;
import org.mapsforge.core.model.Rectangle;
import org.mapsforge.map.android.graphics.AndroidGraphicFactory;

public class TextLabel extends PointTextContainer {
    /**
     * The wrapped layout for the fill paint; null unless the text exceeded maxTextWidth.
     */
    public StaticLayout primaryLayout;
    /**
     * The wrapped layout for the outline paint; null when the text is not wrapped or there is no
     * back paint.
     */
    public StaticLayout secondaryLayout;

    public TextLabel(Point mapPoint, Display style, int i, String text, org.mapsforge.core.graphics.Paint primaryPaint, org.mapsforge.core.graphics.Paint secondaryPaint, SymbolContainer marker, Position anchor, int j) {
        super(mapPoint, style, i, text, primaryPaint, secondaryPaint, marker, anchor, j);
        float layoutWidth;
        float layoutHeight;
        // Wrapping is decided once, here; draw relies on the same comparison to know that
        // primaryLayout is non-null.
        if (this.textWidth > this.maxTextWidth) {
            // The TextPaint copy constructor gives the layouts their own paints, so the alignment
            // set below and the color changes made in draw touch these copies rather than
            // paintFront and paintBack.
            TextPaint textPaint = new TextPaint(AndroidGraphicFactory.getPaint(this.paintFront));
            TextPaint outlineTextPaint = this.paintBack != null ? new TextPaint(AndroidGraphicFactory.getPaint(this.paintBack)) : null;
            Layout.Alignment alignment = Layout.Alignment.ALIGN_CENTER;
            // Labels left of the point use ALIGN_OPPOSITE, so in left-to-right text the wrapped
            // lines end flush toward the point. Labels right of the point use ALIGN_NORMAL, and
            // all other positions are centered.
            if (Position.LEFT == this.position || Position.BELOW_LEFT == this.position || Position.ABOVE_LEFT == this.position) {
                alignment = Layout.Alignment.ALIGN_OPPOSITE;
            } else if (Position.RIGHT == this.position || Position.BELOW_RIGHT == this.position || Position.ABOVE_RIGHT == this.position) {
                alignment = Layout.Alignment.ALIGN_NORMAL;
            }
            // The paint alignment is set to LEFT because StaticLayout places each line itself
            // according to the Layout.Alignment.
            Paint.Align align = Paint.Align.LEFT;
            textPaint.setTextAlign(align);
            if (this.paintBack != null) {
                outlineTextPaint.setTextAlign(align);
            }
            this.primaryLayout = buildLayout(textPaint, alignment);
            this.secondaryLayout = null;
            if (this.paintBack != null) {
                this.secondaryLayout = buildLayout(outlineTextPaint, alignment);
            }
            // The boundary uses the primary layout's size: its width is the maxTextWidth it was
            // built with, and its height covers all wrapped lines.
            layoutWidth = this.primaryLayout.getWidth();
            layoutHeight = this.primaryLayout.getHeight();
        } else {
            layoutWidth = this.textWidth;
            layoutHeight = this.textHeight;
        }
        // The boundary is relative to the anchor point, with y growing downward. For a width of
        // 100 and a height of 20, CENTER gives (-50,-10,50,10), BELOW gives (-50,0,50,20) and
        // ABOVE_LEFT gives (-100,-20,0,0). Any other position leaves boundary as the superclass
        // set it.
        switch (this.position) {
            case CENTER:
                this.boundary = new Rectangle(-layoutWidth / 2.0f, -layoutHeight / 2.0f, layoutWidth / 2.0f, layoutHeight / 2.0f);
                break;
            case BELOW:
                this.boundary = new Rectangle(-layoutWidth / 2.0f, 0.0d, layoutWidth / 2.0f, layoutHeight);
                break;
            case BELOW_LEFT:
                this.boundary = new Rectangle(-layoutWidth, 0.0d, 0.0d, layoutHeight);
                break;
            case BELOW_RIGHT:
                this.boundary = new Rectangle(0.0d, 0.0d, layoutWidth, layoutHeight);
                break;
            case ABOVE:
                this.boundary = new Rectangle(-layoutWidth / 2.0f, -layoutHeight, layoutWidth / 2.0f, 0.0d);
                break;
            case ABOVE_LEFT:
                this.boundary = new Rectangle(-layoutWidth, -layoutHeight, 0.0d, 0.0d);
                break;
            case ABOVE_RIGHT:
                this.boundary = new Rectangle(0.0d, -layoutHeight, layoutWidth, 0.0d);
                break;
            case LEFT:
                this.boundary = new Rectangle(-layoutWidth, -layoutHeight / 2.0f, 0.0d, layoutHeight / 2.0f);
                break;
            case RIGHT:
                this.boundary = new Rectangle(0.0d, -layoutHeight / 2.0f, layoutWidth, layoutHeight / 2.0f);
                break;
            default:
                break;
        }
    }

    @Override
    public void draw(org.mapsforge.core.graphics.Canvas mapCanvas, Point origin, Matrix pathBuilder, Filter colorFilterType) {
        // An invisible label draws nothing.
        if (this.isVisible) {
            Canvas canvas = AndroidGraphicFactory.getCanvas(mapCanvas);
            // Single-line path: drawText puts the baseline at y, so offset moves it down to match
            // the boundary. The offset is half the text height for CENTER, LEFT and RIGHT, the
            // full height for the BELOW positions, and zero for ABOVE positions and any others.
            if (this.textWidth <= this.maxTextWidth) {
                float offset;
                switch (this.position) {
                    case CENTER:
                    case LEFT:
                    case RIGHT:
                        offset = this.textHeight / 2.0f;
                        break;
                    case BELOW:
                    case BELOW_LEFT:
                    case BELOW_RIGHT:
                        offset = this.textHeight;
                        break;
                    default:
                        offset = 0.0f;
                        break;
                }
                // Converts the label's map pixel position into canvas coordinates by subtracting
                // the drawing origin.
                float x = (float) (this.xy.x - origin.x);
                float y = (float) (this.xy.y - origin.y);
                org.mapsforge.core.graphics.Paint outline = this.paintBack;
                // The outline is drawn before the fill so the fill sits on top. Its color is
                // filtered for this one call and then restored, because paintBack stays on the
                // label and is used again by later draws.
                if (outline != null) {
                    int outlineColor = outline.getColor();
                    if (colorFilterType != Filter.NONE) {
                        this.paintBack.setColor(GraphicUtils.filterColor(outlineColor, colorFilterType));
                    }
                    canvas.drawText(this.text, x, y + offset, AndroidGraphicFactory.getPaint(this.paintBack));
                    if (colorFilterType != Filter.NONE) {
                        this.paintBack.setColor(outlineColor);
                    }
                }
                int paintColor = this.paintFront.getColor();
                if (colorFilterType != Filter.NONE) {
                    this.paintFront.setColor(GraphicUtils.filterColor(paintColor, colorFilterType));
                }
                canvas.drawText(this.text, x, y + offset, AndroidGraphicFactory.getPaint(this.paintFront));
                if (colorFilterType != Filter.NONE) {
                    this.paintFront.setColor(paintColor);
                }
            } else {
                // Wrapped path: StaticLayout draws from its own origin, so the canvas is moved to
                // the boundary's top-left corner. save and restore keep that translation from
                // affecting later drawing.
                canvas.save();
                canvas.translate((float) ((this.xy.x - origin.x) + this.boundary.left), (float) ((this.xy.y - origin.y) + this.boundary.top));
                // Follows the same outline-then-fill order and the same temporary color filtering
                // as the single-line path, applied to each layout's own paint.
                StaticLayout staticLayout = this.secondaryLayout;
                if (staticLayout != null) {
                    int secondaryColor = staticLayout.getPaint().getColor();
                    if (colorFilterType != Filter.NONE) {
                        this.secondaryLayout.getPaint().setColor(GraphicUtils.filterColor(secondaryColor, colorFilterType));
                    }
                    this.secondaryLayout.draw(canvas);
                    if (colorFilterType != Filter.NONE) {
                        this.secondaryLayout.getPaint().setColor(secondaryColor);
                    }
                }
                int primaryColor = this.primaryLayout.getPaint().getColor();
                if (colorFilterType != Filter.NONE) {
                    this.primaryLayout.getPaint().setColor(GraphicUtils.filterColor(primaryColor, colorFilterType));
                }
                this.primaryLayout.draw(canvas);
                if (colorFilterType != Filter.NONE) {
                    this.primaryLayout.getPaint().setColor(primaryColor);
                }
                canvas.restore();
            }
        }
    }

    /**
     * Both branches wrap at maxTextWidth and add no extra font padding. On API 29 and above it
     * uses StaticLayout.Builder with break strategy 1; older versions use the constructor with a
     * line-spacing multiplier of 1 and extra spacing of 0.
     */
    public final StaticLayout buildLayout(TextPaint textPaint, Layout.Alignment alignment) {
        if (Build.VERSION.SDK_INT >= 29) {
            String str = this.text;
            return StaticLayout.Builder.obtain(str, 0, str.length(), textPaint, this.maxTextWidth).setBreakStrategy(1).setAlignment(alignment).setIncludePad(false).build();
        }
        return new StaticLayout(this.text, textPaint, this.maxTextWidth, alignment, 1.0f, 0.0f, false);
    }
}
