package xcnf.core.app;

import java.util.function.Supplier;

/**
 * Supplies the {@link XCNFSettingsConfigurator} of a program; the implementing class is named by the system property
 * of this interface's fully qualified name, see {@link XCNFSettings#configurator()}.
 */
public interface XCNFSettingsConfiguratorSupplier extends Supplier<XCNFSettingsConfigurator> {
}
