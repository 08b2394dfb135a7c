package xcnf.core.view.datatransfer;

public abstract class BasicTransferable implements java.awt.datatransfer.Transferable {
}
