-- Column demo, continued after 30_select.sql (XCNF_TAB): the mask tabs of DEMO_TYPES (21_columns.sql). The tab
-- 'Preis' is a SimpleMaskPane whose DIP expression (":{if ...}") shows it only for rows whose status is
-- 'in Arbeit' or later; for other rows the mask changes to the next tab.
INSERT INTO XCNF_TAB (VIEW_NAME, FILTER_VALUE, MASK_PANE, PANE_POSITION, PANE_COLUMNS, PANE_TYPE, PANE_PARAMS, ON_TOP, STATUS)
    VALUES ('DEMO_TYPES', 1, 'Werte', 1, 2, NULL, NULL, '1', 0);
INSERT INTO XCNF_TAB (VIEW_NAME, FILTER_VALUE, MASK_PANE, PANE_POSITION, PANE_COLUMNS, PANE_TYPE, PANE_PARAMS, ON_TOP, STATUS)
    VALUES ('DEMO_TYPES', 1, 'Preis', 2, 1, NULL, ':{if STATUS_NR >= 2}', '0', 0);
INSERT INTO XCNF_TAB (VIEW_NAME, FILTER_VALUE, MASK_PANE, PANE_POSITION, PANE_COLUMNS, PANE_TYPE, PANE_PARAMS, ON_TOP, STATUS)
    VALUES ('DEMO_TYPES', 1, 'Weitere', 3, 2, NULL, NULL, '0', 0);
