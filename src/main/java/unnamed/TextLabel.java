package unnamed;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.os.Build;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;

public class TextLabel extends BaseLabel {
    public StaticLayout primaryLayout;
    public StaticLayout secondaryLayout;

    public TextLabel(MapPoint mapPoint, Style style, int i, String text, TextPaint2 primaryPaint, TextPaint2 secondaryPaint, RotatedImageMarker marker, Anchor anchor, int j) {
        super(mapPoint, style, i, text, primaryPaint, secondaryPaint, marker, anchor, j);
        float layoutWidth;
        float layoutHeight;
        if (this.width > this.maxWidth) {
            TextPaint textPaint = new TextPaint(Renderers.toPaint(this.paint));
            TextPaint outlineTextPaint = this.outlinePaint != null ? new TextPaint(Renderers.toPaint(this.outlinePaint)) : null;
            Layout.Alignment alignment = Layout.Alignment.ALIGN_CENTER;
            if (Anchor.LEFT == this.anchor || Anchor.BELOW_LEFT == this.anchor || Anchor.ABOVE_LEFT == this.anchor) {
                alignment = Layout.Alignment.ALIGN_OPPOSITE;
            } else if (Anchor.RIGHT == this.anchor || Anchor.BELOW_RIGHT == this.anchor || Anchor.ABOVE_RIGHT == this.anchor) {
                alignment = Layout.Alignment.ALIGN_NORMAL;
            }
            Paint.Align align = Paint.Align.LEFT;
            textPaint.setTextAlign(align);
            if (this.outlinePaint != null) {
                outlineTextPaint.setTextAlign(align);
            }
            this.primaryLayout = buildLayout(textPaint, alignment);
            this.secondaryLayout = null;
            if (this.outlinePaint != null) {
                this.secondaryLayout = buildLayout(outlineTextPaint, alignment);
            }
            layoutWidth = this.primaryLayout.getWidth();
            layoutHeight = this.primaryLayout.getHeight();
        } else {
            layoutWidth = this.width;
            layoutHeight = this.height;
        }
        switch (this.anchor) {
            case CENTER:
                this.bounds = new ColorValue2(-layoutWidth / 2.0f, -layoutHeight / 2.0f, layoutWidth / 2.0f, layoutHeight / 2.0f);
                break;
            case BELOW:
                this.bounds = new ColorValue2(-layoutWidth / 2.0f, 0.0d, layoutWidth / 2.0f, layoutHeight);
                break;
            case BELOW_LEFT:
                this.bounds = new ColorValue2(-layoutWidth, 0.0d, 0.0d, layoutHeight);
                break;
            case BELOW_RIGHT:
                this.bounds = new ColorValue2(0.0d, 0.0d, layoutWidth, layoutHeight);
                break;
            case ABOVE:
                this.bounds = new ColorValue2(-layoutWidth / 2.0f, -layoutHeight, layoutWidth / 2.0f, 0.0d);
                break;
            case ABOVE_LEFT:
                this.bounds = new ColorValue2(-layoutWidth, -layoutHeight, 0.0d, 0.0d);
                break;
            case ABOVE_RIGHT:
                this.bounds = new ColorValue2(0.0d, -layoutHeight, layoutWidth, 0.0d);
                break;
            case LEFT:
                this.bounds = new ColorValue2(-layoutWidth, -layoutHeight / 2.0f, 0.0d, layoutHeight / 2.0f);
                break;
            case RIGHT:
                this.bounds = new ColorValue2(0.0d, -layoutHeight / 2.0f, layoutWidth, layoutHeight / 2.0f);
                break;
            default:
                break;
        }
    }

    @Override
    public void draw(MapCanvas mapCanvas, MapPoint origin, PathBuilder2 pathBuilder, ColorFilterType colorFilterType) {
        if (this.visible) {
            Canvas canvas = Renderers.toCanvas(mapCanvas);
            if (this.width <= this.maxWidth) {
                float offset;
                switch (this.anchor) {
                    case CENTER:
                    case LEFT:
                    case RIGHT:
                        offset = this.height / 2.0f;
                        break;
                    case BELOW:
                    case BELOW_LEFT:
                    case BELOW_RIGHT:
                        offset = this.height;
                        break;
                    default:
                        offset = 0.0f;
                        break;
                }
                float x = (float) (this.point.x - origin.x);
                float y = (float) (this.point.y - origin.y);
                TextPaint2 outline = this.outlinePaint;
                if (outline != null) {
                    int outlineColor = outline.getColor();
                    if (colorFilterType != ColorFilterType.NONE) {
                        this.outlinePaint.setColor(ColorFilterUtil.applyFilter(outlineColor, colorFilterType));
                    }
                    canvas.drawText(this.text, x, y + offset, Renderers.toPaint(this.outlinePaint));
                    if (colorFilterType != ColorFilterType.NONE) {
                        this.outlinePaint.setColor(outlineColor);
                    }
                }
                int paintColor = this.paint.getColor();
                if (colorFilterType != ColorFilterType.NONE) {
                    this.paint.setColor(ColorFilterUtil.applyFilter(paintColor, colorFilterType));
                }
                canvas.drawText(this.text, x, y + offset, Renderers.toPaint(this.paint));
                if (colorFilterType != ColorFilterType.NONE) {
                    this.paint.setColor(paintColor);
                }
            } else {
                canvas.save();
                canvas.translate((float) ((this.point.x - origin.x) + this.bounds.left), (float) ((this.point.y - origin.y) + this.bounds.top));
                StaticLayout staticLayout = this.secondaryLayout;
                if (staticLayout != null) {
                    int secondaryColor = staticLayout.getPaint().getColor();
                    if (colorFilterType != ColorFilterType.NONE) {
                        this.secondaryLayout.getPaint().setColor(ColorFilterUtil.applyFilter(secondaryColor, colorFilterType));
                    }
                    this.secondaryLayout.draw(canvas);
                    if (colorFilterType != ColorFilterType.NONE) {
                        this.secondaryLayout.getPaint().setColor(secondaryColor);
                    }
                }
                int primaryColor = this.primaryLayout.getPaint().getColor();
                if (colorFilterType != ColorFilterType.NONE) {
                    this.primaryLayout.getPaint().setColor(ColorFilterUtil.applyFilter(primaryColor, colorFilterType));
                }
                this.primaryLayout.draw(canvas);
                if (colorFilterType != ColorFilterType.NONE) {
                    this.primaryLayout.getPaint().setColor(primaryColor);
                }
                canvas.restore();
            }
        }
    }

    public final StaticLayout buildLayout(TextPaint textPaint, Layout.Alignment alignment) {
        if (Build.VERSION.SDK_INT >= 29) {
            String str = this.text;
            return StaticLayout.Builder.obtain(str, 0, str.length(), textPaint, this.maxWidth).setBreakStrategy(1).setAlignment(alignment).setIncludePad(false).build();
        }
        return new StaticLayout(this.text, textPaint, this.maxWidth, alignment, 1.0f, 0.0f, false);
    }
}
