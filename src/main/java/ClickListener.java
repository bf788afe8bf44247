public interface ClickListener{
    /**
     * Called with the region where the sprite event happened.
     */
    public void onClick (Region sprite);
}
