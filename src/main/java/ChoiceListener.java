/**
 * Receives the choice made in a list or menu row: MenuRecord's rows call back through it, and a
 * ListScreen of mode 148 hands its chosen row to its target through it.
 */
interface ChoiceListener
{
    /**
     * @param selected the chosen row, or -1 when the choice is the row's own target
     * @param entry the record the row stands for, or null for a pick by index
     */
    void showEntry(int selected, Entry entry);
}
