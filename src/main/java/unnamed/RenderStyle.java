/*
 * Base for named styles with a fluent Builder that gathers count, limit, kind, description, scale
 * and an IndexResolver before build. Listener groups callbacks, most keyed by an int id.
 */
package unnamed;

abstract public class RenderStyle {
    public interface Listener{
        void onState(ExtrusionStyle state, int id);
        void onError(Failure failure, int id);
        void onProgress(Progress progress, int id);
        void onComplete(Completion completion);
        void onItem(AreaStyle item, int id);
        void onEvent(ThumbnailOptions options);
    }

    public String name=null;

    abstract public RenderStyle build();

    /**
     * The reset, listener and scale hooks do nothing in this class, so calling them has no effect
     * unless a subclass overrides them.
     */
    public void onReset(){

    }

    public void addListener(Listener listener){

    }

    public void removeListener(Listener listener){

    }

    public void setScale(float scale) {

    }

    public static abstract class Builder {
        public int count;
        public int limit;
        public int kind;
        public String name;
        public String description;
        public float scale;
        public IndexResolver style;

        abstract public RenderStyle build();

        /**
         * Each with setter stores its value and returns self(), so calls chain; overriding self()
         * changes what every setter returns.
         */
        public Builder self(){return this;}

        public Builder withName(String name) {
            this.name = name;
            return self();
        }

        public Builder withLimit(int limit) {
            this.limit = limit;
            return self();
        }
        /**
         * The text forms store the result of ColorUtils3.parse in the same field the int forms
         * set, so whichever call comes last wins.
         */
        public Builder withLimitText(String limitS) {
            this.limit = ColorUtils3.parse(limitS);
            return self();
        }


        public Builder withKind(int kind) {
            this.kind = kind;
            return self();
        }



        public Builder withCount(int count) {
            this.count = count;
            return self();
        }

        public Builder withCountText(String countS) {
            this.count = ColorUtils3.parse(countS);
            return self();
        }

        public Builder withScale(float scale) {
            this.scale = scale;
            return self();
        }

        public Builder withStyle(IndexResolver style) {
            this.style = style;
            return self();
        }
    }

    /**
     * Both the self field and self() refer to this object; setName returns self() so calls can
     * chain.
     */
    public RenderStyle self=this;

    public RenderStyle self(){return this;}

    public RenderStyle setName(String name) {
        this.name = name;
        return self();
    }
}
