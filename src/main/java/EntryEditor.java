/**
 * The favourite or feed that a FormBuilder form (kind 1 or 2) has filled in. Category's
 * handleMenuCommand stores a copy of it, so the form's record never becomes a list entry itself.
 */
final class EntryEditor {

    /**
     * Set by FormBuilder just before it calls Category.handleMenuCommand. Null until a form is
     * stored.
     */
    static Entry selectedRecord = null;
}
