package unnamed;

public interface ArrayAdapter2 {
	Object newArray(int size);

	int indexOf(Object obj);

	int size();

	String getName();
}
