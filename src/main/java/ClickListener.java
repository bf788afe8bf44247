/**
 * The single callback a tapped region is reported through.
 */
public interface ClickListener{
    /**
     * Called with the region that was tapped.
     */
    public void onClick (Region clicked);
}
