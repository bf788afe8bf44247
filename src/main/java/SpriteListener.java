public interface SpriteListener{
    /**
     * Called with the region where the sprite event happened.
     */
    public void onSpriteEvent (Region sprite);
}
