/**
 * One particle of a skill effect: position, speed, frames left of its life and its full life.
 * activeCount is used on the first sprite only, as the number of sprites released so far.
 */
public final class EffectSprite {

    /**
     * These are data only: nothing here keeps life within lifespan or activeCount in range, so the
     * code using them must.
     */
    public int x;
    public int y;
    public int dx;
    public int dy;
    public int life;
    public int lifespan;
    public int activeCount;
}
