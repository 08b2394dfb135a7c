/*
 * Holds one chart's appearance settings, read from the first row of a table model, and turns the
 * axis settings into configured JFreeChart axes. Both constructors and setBeschreibungsModel run
 * init, which reads each column through getInitValue. For most settings, a missing column or an
 * undecodable colour keeps the field's current value. The enum-backed settings and LEGEND_VERTICAL
 * are reset from a fixed fallback. The axis factory methods read only the stored fields through
 * the getters, so their output reflects the latest init or setter call.
 */
package xcnf.core.diagramm;

import com.google.common.base.MoreObjects;
import com.google.common.base.Suppliers;

import java.awt.Color;
import java.awt.Dimension;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.function.Supplier;

import org.jfree.chart.axis.DateAxis;
import org.jfree.chart.axis.NumberAxis;
import org.jfree.chart.ui.TextAnchor;

import xcnf.core.app.XCNFSettings;
import xcnf.core.context.ViewContext;
import xcnf.core.diagramm.jfreechart.CategoryDateAxis;
import xcnf.core.diagramm.jfreechart.GemaDateAxis;
import xcnf.core.view.column.editor.ColorEditor;
import xcnf.core.view.generator.ViewModelGenerators;
import xcnf.core.view.model.ViewModel;
import xcnf.core.view.table.ExtendedTableModel;
import xcnf.core.view.table.TableModels;

public final class DiagrammBeschreibung {

    /**
     * Id handed to the enum lookups when their column is absent; what each getForId returns for it
     * is up to that enum.
     */
    private static final int DEFAULT_ENUM = -1;

    /**
     * Used as the fallback per side: a row with only X_GROESSE = 800 yields 800 x 600 on the first
     * init.
     */
    private Dimension mSize = new Dimension(600, 600);

    private String mTitleText = "";

    private String mSubTitleText = "";

    private String mDateFormat;

    private String mAxisDescription = "";

    private Color mTitleColor = Color.BLACK;

    private Color mSubTitleColor = Color.BLACK;

    private Color mPlotBackground = Color.WHITE;

    private Color mBackgroundColor = Color.WHITE;

    /**
     * Stays null unless ACHSE_RGB_COLOR decodes to a colour; the time and number axis factories
     * then leave their default paints.
     */
    private Color mAxisColor;

    /**
     * Null only before init; init always fills it, from the column or derived from the background
     * colour.
     */
    private Color mGridlineColor;

    private Date mStartDate;

    private Date mEndDate;

    /**
     * Both rotation fields hold raw ids and are converted to Rotation only in their getters, where
     * null means Rotation.KEINE.
     */
    private Integer mAxisDescriptionRotation;

    private Integer mTickLabelRotation;

    private Integer mGridlineWidth;

    private Integer mMaxGridlines;

    private float mLegendFontSize = 12;

    private float mTitleFontSize = 14;

    private float mSubTitleFontSize = 12;

    private Float mTickLabelFontSize;

    private Float mLabelFontSize;

    private boolean mShowLegend = true;

    private boolean mLegendVertical;

    private boolean mIsGridlineVisible;

    private LegendPosition mLegendPosition;

    private LegendPosition mAxisPosition;

    private LineStyle mGridlineStyle;

    private Multiple mMultible;

    private DiagramType mDiagramType;

    private String mBdoName;

    /**
     * The anonymous model creates its configuration view model on the first getViewModel call and
     * reuses it afterwards, because Suppliers.memoize runs the generator at most once per
     * instance.
     */
    public DiagrammBeschreibung(ViewContext viewContext, Map<Integer, Object> prop) {
        init(new DiagramConfigurationsModel(viewContext, prop) {
            private final Supplier<ViewModel> mXdDiagrammKonfigurationSupplier =
                    Suppliers.memoize(() -> ViewModelGenerators.generateViewModel(viewContext,
                            "XD_DIAGRAMM_KONFIGURATION", true));

            @Override
            protected ViewModel getViewModel() {
                return mXdDiagrammKonfigurationSupplier.get();
            }
        });
    }

    /**
     * A null model is accepted: getInitValue then returns empty for every column, so the fields
     * keep their defaults and the enum lookups get DEFAULT_ENUM.
     */
    public DiagrammBeschreibung(ExtendedTableModel model) {
        init(model);
    }

    /**
     * Steps run top to bottom and later ones depend on earlier ones. The gridline colour fallback
     * reads mBackgroundColor, so the background must be read first.
     */
    private final void init(ExtendedTableModel model) {
        mSize = new Dimension(
                getInitValue(model, "X_GROESSE", Integer.class).orElse(mSize.width),
                getInitValue(model, "Y_GROESSE", Integer.class).orElse(mSize.height));
        mTitleText = getInitValue(model, "HEADER1_TEXT", String.class).orElse(mTitleText);
        mSubTitleText = getInitValue(model, "HEADER2_TEXT", String.class).orElse(mSubTitleText);
        // Colour columns hold strings. When ColorEditor.decodeColor returns null, the filter drops
        // it and the previous colour stays instead of becoming null.
        mTitleColor = getInitValue(model, "RGB_HEADER1", String.class).stream().map(ColorEditor::decodeColor)
                .filter(Objects::nonNull).findFirst().orElse(mTitleColor);
        mSubTitleColor = getInitValue(model, "RGB_HEADER2", String.class).stream().map(ColorEditor::decodeColor)
                .filter(Objects::nonNull).findFirst().orElse(mSubTitleColor);
        // Font sizes come in as integers and are widened to float for Font.deriveFont(float); 16
        // becomes 16.0f.
        mLegendFontSize = getInitValue(model, "LEGENDE_SCHRIFTGROESSE", Integer.class).stream().map(Integer::floatValue)
                .findFirst().orElse(mLegendFontSize);
        mTitleFontSize = getInitValue(model, "HEADER1_SCHRIFTGROESSE", Integer.class).stream().map(Integer::floatValue)
                .findFirst().orElse(mTitleFontSize);
        mSubTitleFontSize = getInitValue(model, "HEADER2_SCHRIFTGROESSE", Integer.class).stream()
                .map(Integer::floatValue).findFirst().orElse(mSubTitleFontSize);
        mShowLegend = getInitValue(model, "LEGENDE_SICHTBAR", Boolean.class).orElse(mShowLegend);
        // Unlike the plain fields, the enum fields do not fall back to their previous value. A
        // missing column always maps through DEFAULT_ENUM, so a re-init with a sparser model
        // resets them.
        mLegendPosition = LegendPosition
                .getForId(getInitValue(model, "LEGENDE_POSITION", Integer.class).orElse(DEFAULT_ENUM));
        mPlotBackground = getInitValue(model, "RGB_KURVENFLAECHE", String.class).stream()
                .map(ColorEditor::decodeColor)
                .filter(Objects::nonNull)
                .findFirst()
                .orElse(mPlotBackground);
        mBackgroundColor = getInitValue(model, "RGB_HINTERGRUND", String.class).stream()
                .map(ColorEditor::decodeColor)
                .filter(Objects::nonNull)
                .findFirst()
                .orElse(mBackgroundColor);
        // A missing MULTIBLE column counts as false, and LEGEND_VERTICAL likewise resets to false,
        // rather than keeping the earlier value.
        mMultible = Multiple.getForBool(getInitValue(model, "MULTIBLE", Boolean.class).orElse(Boolean.FALSE));
        mLegendVertical = getInitValue(model, "LEGEND_VERTICAL", Boolean.class).orElse(Boolean.FALSE);
        mDiagramType = DiagramType
                .getForId(getInitValue(model, "DIAGRAMM_TYP_NR", Integer.class).orElse(DEFAULT_ENUM));
        mDateFormat = getInitValue(model, "ACHSE_ZEITFORMAT", String.class).orElse(mDateFormat);
        mStartDate = getInitValue(model, "DATUM_VON", Date.class).orElse(mStartDate);
        mEndDate = getInitValue(model, "DATUM_BIS", Date.class).orElse(mEndDate);
        mAxisDescriptionRotation = getInitValue(model, "ACHSE_DESCRIPTION_ROTATION", Integer.class).orElse(mAxisDescriptionRotation);
        mAxisDescription = getInitValue(model, "ACHSE_DESCRIPTION", String.class).orElse(mAxisDescription);
        mTickLabelRotation = getInitValue(model, "ACHSE_BESCHRIFTUNG_ROTATION", Integer.class).orElse(mTickLabelRotation);
        mTickLabelFontSize = getInitValue(model, "TICK_FONT_SIZE", Integer.class).stream().map(Integer::floatValue)
                .findFirst().orElse(mTickLabelFontSize);
        mLabelFontSize = getInitValue(model, "DESCRIPTION_FONT_SIZE", Integer.class).stream().map(Integer::floatValue)
                .findFirst().orElse(mLabelFontSize);
        mGridlineWidth = getInitValue(model, "GITTERLINIE_STAERKE", Integer.class).orElse(mGridlineWidth);
        mMaxGridlines = getInitValue(model, "ANZ_GITTERLINIEN", Integer.class).orElse(mMaxGridlines);
        mAxisColor = getInitValue(model, "ACHSE_RGB_COLOR", String.class).stream().map(ColorEditor::decodeColor)
                .filter(Objects::nonNull).findFirst().orElse(mAxisColor);
        // Fallback chain: decoded column colour, else the previous gridline colour, else a darker
        // shade of the background just read. On the first init with a white background, that gives
        // Color.WHITE.darker().
        mGridlineColor = getInitValue(model, "RGB_GITTERLINIE", String.class).stream().map(ColorEditor::decodeColor).
                filter(Objects::nonNull).findFirst().orElseGet(
                () -> Objects.requireNonNullElseGet(mGridlineColor, () -> mBackgroundColor.darker()));
        mIsGridlineVisible = getInitValue(model, "GITTERLINIE", Boolean.class).orElse(mIsGridlineVisible);
        mAxisPosition = LegendPosition
                .getForId(getInitValue(model, "ACHSE_POSITION", Integer.class).orElse(DEFAULT_ENUM));
        mGridlineStyle = LineStyle
                .getForId(getInitValue(model, "STRICH_ART_GITTERLINIE", Integer.class).orElse(DEFAULT_ENUM));
        mBdoName = getInitValue(model, "NAME", String.class).orElse(mBdoName);
    }

    /**
     * Always reads row 0; further rows of the model are ignored.
     */
    private static <T> Optional<T> getInitValue(ExtendedTableModel model, String columnName, Class<T> requiredClass) {
        return model == null ? Optional.empty()
                : TableModels.getOptionalValueAt(model, 0, columnName, requiredClass);
    }

    /**
     * Returns the stored Dimension itself, so a caller that changes it changes this description's
     * size too.
     */
    public final Dimension getSize() {
        return mSize;
    }

    public final String getTitleText() {
        return mTitleText;
    }

    public final String getSubTitleText() {
        return mSubTitleText;
    }

    public final Color getTitleColor() {
        return mTitleColor;
    }

    public final Color getSubTitleColor() {
        return mSubTitleColor;
    }

    public final float getLegendFontSize() {
        return mLegendFontSize;
    }

    public final float getTitleFontSize() {
        return mTitleFontSize;
    }

    public final float getSubTitleFontSize() {
        return mSubTitleFontSize;
    }

    public final boolean isLegendVisible() {
        return mShowLegend;
    }

    public final boolean isLegendVertical() {
        return mLegendVertical;
    }

    public final LegendPosition getLegendPosition() {
        return mLegendPosition;
    }

    public final Color getPlotBackground() {
        return mPlotBackground;
    }

    public final Color getBackgroundColor() {
        return mBackgroundColor;
    }

    public Multiple getMultible() {
        return mMultible;
    }

    public void setMultible(Multiple multible) {
        mMultible = multible;
    }

    public DiagramType getDiagramType() {
        return mDiagramType;
    }

    /**
     * Re-reads every setting from the given model in the same way as the constructors, including
     * the resets described for the enum fields.
     */
    public final void setBeschreibungsModel(ViewModel model) {
        init(model);
    }

    /**
     * Stores the given object as is; a null here reaches whoever later calls getSize.
     */
    public final void setSize(Dimension size) {
        mSize = size;
    }

    /**
     * Builds a new Date from the stored instant, so callers cannot change the stored start date
     * through the result; getEndDate does the same.
     */
    public Date getStartDate() {
        return mStartDate != null ? Date.from(mStartDate.toInstant()) : null;
    }

    public Date getEndDate() {
        return mEndDate != null ? Date.from(mEndDate.toInstant()) : null;
    }

    public String getDateFormat() {
        return mDateFormat;
    }

    /**
     * With no rotation configured, this yields Rotation.KEINE instead of null;
     * getTickLabelRotation behaves the same way.
     */
    public Rotation getAxisDescriptionRotation() {
        if (mAxisDescriptionRotation == null) {
            return Rotation.KEINE;
        }
        return Rotation.getForId(mAxisDescriptionRotation);
    }

    public String getAxisDescription() {
        return mAxisDescription;
    }

    public Rotation getTickLabelRotation() {
        if (mTickLabelRotation == null) {
            return Rotation.KEINE;
        }
        return Rotation.getForId(mTickLabelRotation);
    }

    public LegendPosition getAxisPosition() {
        return mAxisPosition;
    }

    public Color getAxisColor() {
        return mAxisColor;
    }

    public boolean isXGridlineVisible() {
        return mIsGridlineVisible;
    }

    public Color getXGridlineColor() {
        return mGridlineColor;
    }

    public Integer getXGridlineWidth() {
        return mGridlineWidth;
    }

    public LineStyle getXGridlineLineStyle() {
        return mGridlineStyle;
    }

    public Integer getMaxGridlines() {
        return mMaxGridlines;
    }

    public Float getTickLabelFontSize() {
        return mTickLabelFontSize;
    }

    public Float getLabelFontSize() {
        return mLabelFontSize;
    }

    public String getName() {
        return mBdoName;
    }

    /**
     * Builds a category axis with zero margins and applies the optional date format, tick
     * rotation, label angle and font sizes. Unlike the other two factories, it sets no label text
     * and no axis colours.
     */
    public final CategoryDateAxis createCategoryDateAxis() {
        CategoryDateAxis categoryAxis = new CategoryDateAxis();

        // The pattern is formatted in the application's configured format locale, not the JVM
        // default; the time axis does the same.
        if (getDateFormat() != null) {
            categoryAxis.setDateFormatOverride(
                    new SimpleDateFormat(getDateFormat(), XCNFSettings.getInstance().getFormatLocale()));
        }
        // KEINE is skipped, so the axis keeps its own default tick orientation.
        if (getTickLabelRotation() != null && getTickLabelRotation() != Rotation.KEINE) {
            categoryAxis.setTickLabelRotation(getTickLabelRotation());
        }
        categoryAxis.setLowerMargin(0);
        categoryAxis.setUpperMargin(0);

        if (getAxisDescriptionRotation() != null) {
            categoryAxis.setLabelAngle(getAxisDescriptionRotation().getAngle());
        }
        if (getTickLabelFontSize() != null) {
            // deriveFont keeps the axis font's family and style and changes only the size; the
            // same applies to the label font and in the other factories.
            categoryAxis.setTickLabelFont(
                    categoryAxis.getTickLabelFont().deriveFont(getTickLabelFontSize()));
        }
        if (getLabelFontSize() != null) {
            categoryAxis.setLabelFont(categoryAxis.getLabelFont().deriveFont(getLabelFontSize()));
        }

        return categoryAxis;
    }

    /**
     * Builds a GemaDateAxis, choosing the text anchors from the tick label rotation, then applies
     * margins, label text, date format, label angle, colour and font sizes.
     */
    public final DateAxis createTimeAxis() {
        DateAxis timeAxis;

        if (getTickLabelRotation() != null && getTickLabelRotation() != Rotation.KEINE) {
            // The choice depends on the rotation id's order relative to DEGREE_180. Ids below it
            // anchor the rotated tick labels on their left side, and all others anchor them on the
            // right.
            if (getTickLabelRotation().getId() < Rotation.DEGREE_180.getId()) {
                timeAxis = new GemaDateAxis(TextAnchor.CENTER_LEFT, TextAnchor.BOTTOM_LEFT, getTickLabelRotation().getAngle());
            } else {
                timeAxis = new GemaDateAxis(TextAnchor.CENTER_RIGHT, TextAnchor.BOTTOM_RIGHT, getTickLabelRotation().getAngle());
            }
        } else {
            timeAxis = new GemaDateAxis();
        }

        // Zero margins make the first and last data points sit on the axis ends instead of leaving
        // padding.
        timeAxis.setLowerMargin(0);
        timeAxis.setUpperMargin(0);

        timeAxis.setLabel(getAxisDescription());

        if (getDateFormat() != null) {
            timeAxis.setDateFormatOverride(
                    new SimpleDateFormat(getDateFormat(), XCNFSettings.getInstance().getFormatLocale()));
        }

        if (getAxisDescriptionRotation() != null) {
            timeAxis.setLabelAngle(getAxisDescriptionRotation().getAngle());
        }

        // One colour is applied to the axis line, tick labels, tick marks and label together, so
        // they always match.
        if (getAxisColor() != null) {
            timeAxis.setAxisLinePaint(getAxisColor());
            timeAxis.setTickLabelPaint(getAxisColor());
            timeAxis.setTickMarkPaint(getAxisColor());
            timeAxis.setLabelPaint(getAxisColor());
        }

        if (getTickLabelFontSize() != null) {
            timeAxis.setTickLabelFont(
                    timeAxis.getTickLabelFont().deriveFont(getTickLabelFontSize()));
        }

        if (getLabelFontSize() != null) {
            timeAxis.setLabelFont(
                    timeAxis.getLabelFont().deriveFont(getLabelFontSize()));
        }

        return timeAxis;
    }

    /**
     * Builds a value axis with the same margin, label, angle, colour and font handling as the time
     * axis. The stored format string is applied through DecimalFormat.
     */
    public final NumberAxis createNumberAxis() {
        NumberAxis numberAxis = new NumberAxis();

        numberAxis.setLowerMargin(0);
        numberAxis.setUpperMargin(0);

        numberAxis.setLabel(getAxisDescription());

        if (getDateFormat() != null) {
            numberAxis.setNumberFormatOverride(new DecimalFormat(getDateFormat()));
        }

        if (getAxisDescriptionRotation() != null) {
            numberAxis.setLabelAngle(getAxisDescriptionRotation().getAngle());
        }

        if (getAxisColor() != null) {
            numberAxis.setAxisLinePaint(getAxisColor());
            numberAxis.setTickLabelPaint(getAxisColor());
            numberAxis.setTickMarkPaint(getAxisColor());
            numberAxis.setLabelPaint(getAxisColor());
        }

        if (getTickLabelFontSize() != null) {
            numberAxis.setTickLabelFont(
                    numberAxis.getTickLabelFont().deriveFont(getTickLabelFontSize()));
        }

        if (getLabelFontSize() != null) {
            numberAxis.setLabelFont(
                    numberAxis.getLabelFont().deriveFont(getLabelFontSize()));
        }

        return numberAxis;
    }

    @Override
    public String toString() {
        // Includes only the name and the two title texts, which is enough to tell descriptions
        // apart in logs.
        return MoreObjects.toStringHelper(getClass())
                .add("mBdoName", mBdoName)
                .add("mTitleText", mTitleText)
                .add("mSubTitleText", mSubTitleText)
                .toString();
    }
}
