package xcnf.core.view;

public class ViewTableValueRetriever {
}
