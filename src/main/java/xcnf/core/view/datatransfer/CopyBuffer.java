package xcnf.core.view.datatransfer;

public class CopyBuffer {
}
