/**
 * What the MIDlet offers to the {@link HandlerUI} that starts it.
 */
interface HandlerUIIFace {

	/** Starts the program. */
	void startPoint();
}
