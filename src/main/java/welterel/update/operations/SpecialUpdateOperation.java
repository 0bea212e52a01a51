package welterel.update.operations;

// Marker for operations of which only the last one of the same class is kept
public interface SpecialUpdateOperation {
}
