package xcnf.core.view.form.builder;

/**
 * Owner of a mask specification being designed: the whole mask or an inner table.
 */
interface CnfBase {

    /**
     * Name of the view the specification belongs to.
     */
    String getViewName();

    String getWhereTerm();

    String getSpec();

    void setSpec(String spec);

    void saveSpec(String spec);

    int getLevel();
}
