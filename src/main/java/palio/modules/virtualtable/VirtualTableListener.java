package palio.modules.virtualtable;

/**
 * Called from putParts while the listener list is locked, so implementations should not register
 * listeners.
 */
public interface VirtualTableListener {
	/**
	 * Performed when some parts have been added to the table.
	 * @param table table the parts have been added to.
	 * @param count number of parts in the table after adding.
	 */
	public void partsAdded(VirtualTable table, int count);
}
