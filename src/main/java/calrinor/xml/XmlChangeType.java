package calrinor.xml;

/**
 * The kind of change made to a node of the state tree.
 */
public enum XmlChangeType
{
	/** The node was added. */
	Insertion,
	/** The text of an existing node changed. */
	Update,
	/** The node was removed. */
	Deletion
}
