/*
 * A sequential adapter for detail models that are not sequential themselves; JoinedModel wraps
 * such models in it. Here rewinding re-queries the wrapped model instead of only resetting the
 * cursor.
 */
package xcnf.core.view.model.internal;

import java.io.IOException;

import xcnf.core.annotation.Internal;
import xcnf.core.swing.Cancellable;
import xcnf.core.view.model.ViewModel;
import xcnf.core.view.query.Condition;

/**
 * {@code SequentialViewModelDetailAdapter}は {@code SequentialViewModel} の明細アダプタです。
 *
 * <p><b>非公開クラスです。このクラスを直接参照しないでください。</b></p>
 */
@Internal
public final class SequentialViewModelDetailAdapter
extends SequentialViewModelAdapter {

    /** serialVersionUID */
    private static final long serialVersionUID = 1L;

    /**
     * インスタンスを生成します。
     *
     * @param model  ビューモデル
     */
    public SequentialViewModelDetailAdapter(ViewModel model) {
        super(model);
    }

    /*
     * @see SequentialViewModelAdapter#rewind(Cancellable)
     */
    @Override
    public void rewind(Cancellable cancellable) throws IOException {
        // The wrapped model reloads with an empty condition, which also sets the cursor back to 0,
        // so a detail rewound during a join reads its rows afresh. initSwitch then restarts
        // banding.
        super.refresh(Condition.of());
        this.initSwitch();
    }
}
