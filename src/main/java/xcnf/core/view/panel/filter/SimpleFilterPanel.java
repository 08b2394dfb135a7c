/*
 * Builds a stack of filter rows above a view's table from a blank-separated definition string,
 * then adds one more row with a default filter for each column marked for filtering. init() reads
 * the definition token by token and turns each entry into an AbstractFilter, a toolbar item or a
 * navigation panel, binding filters to the table's FilterModel and placing them in row panels.
 * loadUsr() then appends the per-column row, reusing the filters it built before. Rows nest as
 * this → BorderLayout wrapper → middle panel → filters, and getAllFilter(), saveStatus() and
 * copy() rely on that nesting.
 */
package xcnf.core.view.panel.filter;

import com.google.common.base.Splitter;

import de.fraunhofer.iosb.ilt.configurable.annotations.ConfigurableConstructor;
import de.fraunhofer.iosb.ilt.configurable.annotations.ConfigurableField;
import de.fraunhofer.iosb.ilt.configurable.annotations.ConfigurableParameter;
import de.fraunhofer.iosb.ilt.configurable.editor.EditorString;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JTable;

import org.apache.commons.lang3.StringUtils;

import xcnf.core.Global;
import xcnf.core.awt.VerticalFlowLayout;
import xcnf.core.context.ViewContexts;
import xcnf.core.util.Patterns;
import xcnf.core.view.column.AbstractColumnDesc;
import xcnf.core.view.column.AbstractColumnDescDecimal;
import xcnf.core.view.column.ColumnDescBoolean;
import xcnf.core.view.column.ColumnDescDate;
import xcnf.core.view.column.ColumnDescDouble;
import xcnf.core.view.column.ColumnDescKeylist;
import xcnf.core.view.column.ColumnDescKeylistString;
import xcnf.core.view.column.ColumnDescMultipleChoice;
import xcnf.core.view.column.EditDesc;
import xcnf.core.view.column.editor.EditorControl;
import xcnf.core.view.model.ViewModel;
import xcnf.core.view.model.filter.AbstractSelector;
import xcnf.core.view.model.filter.FilterModel;
import xcnf.core.view.panel.FilterPanels;
import xcnf.core.view.panel.ViewPanel;
import xcnf.core.view.panel.cmd.AbstractCmdPanel;
import xcnf.core.view.panel.toolbar.ViewPanelToolbarItemBuilder;

/**
 * Klasse für den simplen Filter. Diese besteht aus einer Liste von {@link AbstractFilter} die über einen
 * Filterdefinitionsstring erzeugt und konfiguriert werden.
 *
 */
public final class SimpleFilterPanel extends AbstractCmdPanel implements FilterPanel {
	/** UID für die Serialisierung */
	private static final long serialVersionUID = 1L;
	/** Filterparameter */
	@ConfigurableField(editor = EditorString.class, optional = true,
			jsonField = "filterDefinitions",
			label = "Filter Definitions", description = "The column filters to provide."
	)
	@EditorString.EdOptsString(lines = 8)
	private String myParams;
	/** Anzahl der Panels, die selbst erzeugt werden */
	private int systemPanels;
	/** Panel für die usr gewählten Filter */
	private JPanel usrPanel;
	/** Alle vorh. filter */
	private List<AbstractFilter> allFilter;
	/** Kontextmenü */
	JPopupMenu contextMenu;

	/**
	 * Erzeugt ein Filterpanel über seine Dateneigenschaften
	 * Dabei werden nur die im Filterstring enthalten Filterelemente der Dateneigenschaft erzeugt.
	 * @param viewPanel the owning ViewPanel.
	 */
	@ConfigurableConstructor
	public SimpleFilterPanel(@ConfigurableParameter( type=ConfigurableParameter.ConfigurableParameterType.RUNTIME_CONTEXT ) final ViewPanel viewPanel) {
		// VerticalFlowLayout stacks the row wrappers added by init() and loadUsr() one below the
		// other; the constructor builds no content itself.
		super( viewPanel, new VerticalFlowLayout() );
	}

	@Override
	public void parseParams(String params) {
		// Only stores the definition; nothing is built until init() or rebuild() runs.
		this.myParams = params;
	}

	/**
     * Baut das Objekt völlig neu auf
     * @param params the parameter string
     */
	public void rebuild( String params ) {
		myParams = params;
		// Switches off the filter status of every current filter before the components are
		// discarded, so no stale selection stays active in the model.
		clearStatus(getAllFilter());
		// This also detaches the user row, but usrPanel keeps its reference, so loadUsr() called
		// from init() can reuse the filters it holds.
		this.removeAll();
		// Reset because init() counts each definition row again; copy() moves exactly this many
		// leading components.
		systemPanels = 0;
		init();
	}

	@Override
	public void init() {
        // orElseThrow means init() needs the view panel to have a table.
        JTable viewTable = getViewPanel().getOptionalJTable().orElseThrow();
        JPanel viewPanel = new JPanel( new BorderLayout() );
        JPanel middlePanel = new JPanel( FilterLayout.newFilterLayout() );
        boolean enabled = false;
        // Without a definition, or when the table model is not a FilterModel, no entries are read
        // and only one empty definition row is built.
        if ( myParams != null && (viewTable.getModel() instanceof FilterModel filterModel) ) {
            // Alle Konfigurationsparameter für das Filter werden mit div. String befüllt
            final String expandedParams = ViewContexts.expandProperty( getViewContext(), myParams );
            // Empty tokens are dropped, so runs of separators produce no entries.
            Iterator<String> iter = Splitter
            		.on( Patterns.regexToSplitBlankSeparatedStringButIgnoringBlanksInQuotes() )
            		.omitEmptyStrings()
            		.split( expandedParams )
            		.iterator();
            AbstractFilter filter = null;
            // next is a one-token lookahead, and "]" means nothing is buffered, so the next value
            // is read fresh. Example: "a 1 b 3" gives value "a" and type "1"; the token "b", read
            // while looking for a parameter list, stays in next and becomes the next value. With
            // "a 1 [ x ] b 3", x and the closing bracket are consumed, next is left at "]", and
            // "b" is read fresh.
            String next = "]";
            while ( iter.hasNext() ) {
                String value = "]".equals( next ) ? iter.next() : next;
                // A token starting with "{" opens a toolbar item; tokens are joined without
                // separators until the braces balance.
                if ( value.startsWith( "{" ) ) {
                	// erzeuge ein Objekt der Toolbar
                	StringBuilder sValueBuilder = new StringBuilder( value );
                	int level = 1;
                    while ( iter.hasNext() && level > 0 ) {
                        String value0 = iter.next();
                        sValueBuilder.append( value0 );
                        if ( "}".equals( value0 ) ) {
                            level--;
                            continue;
                        }
                        if ( "{".equals( value0 ) )
                            level++;
                    }
                    // Running out of tokens before the braces balance rejects the whole
                    // definition.
                    if ( level > 0 )
                        throw new IllegalArgumentException();
                        
                    middlePanel.add( ViewPanelToolbarItemBuilder.on( getViewPanel() ).build( sValueBuilder.toString() ).getComponent() );
                    next = "]";
                    continue;
                }
                // "<nl>" closes the current row and starts a new one; it must be followed by
                // another token, since that token is read unconditionally.
                if ( "<nl>".equals( value ) ) { // neue Zeile
                    next = iter.next();
                    viewPanel.add( middlePanel, BorderLayout.CENTER );
                    this.add( viewPanel );
                    // Each finished row is counted, so systemPanels ends up as the number of
                    // "<nl>" markers plus one for the final row added after the loop.
                    systemPanels++;
                    middlePanel = new JPanel( FilterLayout.newFilterLayout() );
                    viewPanel = new JPanel( new BorderLayout() );
                    continue;
                }
                // "<navi>" adds a navigation panel to the current row and buffers the following
                // token, if any, as the next value.
                if ( "<navi>".equals( value ) ) {
                	// erzeuge ein Navigationspanel mit Scrollfunktionen für das Viewpanel und ihre Inhalte
                    if ( iter.hasNext() )
                        next = iter.next(); 
                    NaviPanel naviPanel = new NaviPanel( getViewPanel() );
                    middlePanel.add( naviPanel.makePanel() );
                    continue;
                }
                String columnLabel = null;
                // "<l> label name" overrides the displayed label; the label token comes first,
                // then the column name.
                if ( "<l>".equals( value ) ) { // benutzerspezifischer Spaltenname
                    columnLabel = iter.next();
                    value = iter.next();
                    next = value;
                }
                List<String> params = new ArrayList<>();
                // The numeric filter type follows the name; a non-numeric token makes parseInt
                // throw NumberFormatException.
                String type = iter.next(); // Filterart
                int filterType = Integer.parseInt( type );
                if ( iter.hasNext() ) {
                    next = iter.next();              // Parameterliste
                    // A "[" opens the parameter list. Nested brackets are counted and kept as
                    // tokens, and the loop stops at the "]" that brings the depth back to zero;
                    // that bracket is not added. Example: "[ a [ b ] c ]" yields params a, [, b,
                    // ], c and leaves next at "]".
                    if ( "[".equals( next ) ) {
                        int level = 0;
                        for ( next = iter.next(); 
                              !("]".equals( next ) && level == 0); 
                              next = iter.next() ) {
                            if ( "[".equals( next ) ) {
                                level++;
                            } else if ( "]".equals( next ) ) {
                                level--;
                            }
                            params.add( next );
                        }
                    }
                }

                // Es wird der Fachname um der Columnname betrachtet
                int columnIndex = -1;
                EditDesc editDesc = null;
                // The type decides how the name is resolved: type 4 by descriptor name, types 5
                // and 11 not at all, and every other type as a table column.
                switch ( filterType ) {
                    case 4 -> {
                        EditDesc[] editDescs = filterModel.getAllColumnDescs();
                        // Columns are searched first, then selector descriptors; columnIndex
                        // indexes whichever array matched, which is why editDesc is taken from
                        // editDescs rather than from the model.
                        columnIndex = EditDesc.getIndexByName( editDescs, value );
                        if ( columnIndex == -1 ) {
                        	editDescs = filterModel.getAllSelectorDescs();
                        	columnIndex = EditDesc.getIndexByName( editDescs, value );
                        	if ( columnIndex == -1 ) {
	                            Global.err( getViewContext(), "can't find criteria " + value );
	                            // This continue skips the entry after reporting the error and goes
	                            // on with the next token; unlike the default branch, it does not
	                            // abort init().
	                            continue;
                        	}
                        }
                        editDesc = editDescs[columnIndex];
                        if ( columnLabel == null ) {
                            // A blank label falls back to the column name.
                            columnLabel = StringUtils.isBlank(editDesc.columnLabel)? editDesc.getColumnName() : editDesc.getColumnLabel();
                        }
                    }
                    // Types 5 and 11 leave columnIndex at -1 and editDesc null; the name serves
                    // only as a label.
                    case 5, 11 -> // In diesem Fall ist eine Identifikation nicht notwendig
                        {
						if (columnLabel == null) {
							columnLabel = value;
						}
					}
                    default -> {
                        columnIndex = filterModel.findColumn(value);
                        if ( columnIndex == -1 ) {
                            // An unknown column name aborts init() with an
                            // IllegalArgumentException.
                            throw new IllegalArgumentException("can't find filter panel column '" + value +"'");
                        }
                        if ( columnLabel == null ) {
                            columnLabel = filterModel.getColumnDesc(columnIndex).columnLabel;
                        }
                        if ( columnIndex != -1 ) {
                            editDesc = filterModel.getEditDesc(columnIndex);
                        }
                    }
                }

                filter = makeFilterPanel(filterType, columnLabel );

                if ( filter instanceof ListFilter listFilter ) {
                    // Type 33 discards any given parameters and always uses the inViewTable()
                    // expression.
                    if ( filterType == 33 ) { // in diesem Fall wird inViewTable() gesetzt
                        params.clear();
                        params.add( "{i" );
                        params.add( "inViewTable()}" );
                    }
                    // ListFilter parses its parameters against the model and column index, unlike
                    // the other filters.
                    listFilter.parseParams( params, filterModel, columnIndex );
                    
                    // A first parameter starting with "{i" marks an expression, and only then is
                    // the parameter list passed on to setModel.
                    if ( !params.isEmpty() && params.get( 0 ).startsWith( "{i" ) )
                        filter.setModel( viewTable, filterModel, editDesc, params );
                    else
                        filter.setModel( viewTable, filterModel, editDesc );

                } else if (filter instanceof MultipleItemFilter ) {
                	filter.parseParams( params );
                    filter.setModel( viewTable, filterModel, editDesc, params );
                    
                } else {
                	filter.parseParams( params );
                    filter.setModel( viewTable, filterModel, editDesc );
                }
                filter.setViewPanel( getViewPanel() );
                // One filter that starts enabled is enough to trigger a remap of the view model
                // once all rows are built.
                if ( filter.isInitiallyEnabled() )
                    enabled = true;
                middlePanel.add( filter.getComponent() );
            }
        }
        // The row still open when the tokens run out is added even when it is empty.
        viewPanel.add( middlePanel, BorderLayout.CENTER );
        this.add( viewPanel );
        systemPanels++;

        // The per-column user row is appended after all definition rows.
        loadUsr();
        
        Dimension dim = this.getPreferredSize();
        // Only the computed height is kept; the preferred width is pinned to 40.
        this.setPreferredSize( new Dimension(40, dim.height) );
        if ( enabled ) {
            // remap(true) runs once for all initially enabled filters rather than once per filter.
            getViewPanel().getViewModel().remap( true );
        }

        // The menu is rebuilt on every init(), so the reset action's enabled state matches the
        // current view model.
        contextMenu = buildContextMenu();
        // Only the last row built above and its descendants, as they exist at this point, receive
        // the listener.
        registerContextMenuListener( middlePanel );
	}

	/**
	 * One listener instance is shared by every component it is registered on, and all of them show
	 * the same contextMenu.
	 */
	private final MouseListener contextMenuListener = new MouseAdapter() {
        @Override
        public void mousePressed( MouseEvent e ) {
            // The popup trigger is checked on both press and release because platforms differ in
            // which of the two events carries it.
            showPopup( e );
        }

        @Override
        public void mouseReleased( MouseEvent e ) {
            showPopup( e );
        }

        private void showPopup( MouseEvent e ) {
            if ( e.isPopupTrigger() ) {
            	// If the active cell editor refuses to stop, the popup is not shown.
            	if ( !EditorControl.stopEditing() ) {
            		return; // consum event
            	}   		
            	transferFocusUpCycle();
                contextMenu.show( e.getComponent(), e.getX(), e.getY() );
            }
        }
    };

	private void registerContextMenuListener( Component root ) {
		root.addMouseListener( contextMenuListener );
		// Recursion reaches nested components, so a click anywhere inside the row opens the menu.
		if ( root instanceof Container rootContainer ) {
			for ( Component child: rootContainer.getComponents() ) {
				registerContextMenuListener( child );
			}
		}
	}
	
	private JPopupMenu buildContextMenu() {
		JPopupMenu filterContextMenu = new JPopupMenu();
		filterContextMenu.add( new AbstractAction("Alle Filter deaktivieren") {
    		private static final long serialVersionUID = 1L;
    		@Override
    		public void actionPerformed( ActionEvent e ) {
    			FilterPanels.deactivateAnyFilter( SimpleFilterPanel.this );
    		}
		});
		Action resetAcion = new AbstractAction("Alle Filter zurücksetzen") {
    		private static final long serialVersionUID = 1L;
    		@Override
    		public void actionPerformed( ActionEvent e ) {
    			// Resetting does not refilter by itself; the evaluate() call that follows does,
    			// and its cast relies on the action being enabled only for a FilterModel.
    			FilterPanels.resetAnyFilter( SimpleFilterPanel.this );
    			((FilterModel)getViewPanel().getViewModel()).evaluate();
    		}
		};
		// Disabled unless the view model is a FilterModel.
		resetAcion.setEnabled( getViewPanel().getViewModel() instanceof FilterModel );
		filterContextMenu.add( resetAcion );
		return filterContextMenu;
	}

	/**
	 * Befüllt/aktualisiert das benutzerdefinierte Filterpanel
	 */
	public void loadUsr() {
		// Like init(), this needs the view panel to have a table.
		JTable table = getViewPanel().getOptionalJTable().orElseThrow();
		ViewModel model = getViewPanel().getViewModel();
		// Dropping the cache forces setFilter() to collect the filters again after this row is
		// rebuilt.
		this.allFilter = null;
		JPanel middlePanel = null;
        if ( this.usrPanel != null ) {
        	this.remove( this.usrPanel );
        	// The first child of usrPanel is the middle panel added at the end of this method.
        	middlePanel = (JPanel)this.usrPanel.getComponent( 0 );
        }
        AbstractFilter[] oldFilter;
        if ( middlePanel != null ) {
        	// Filters from the previous build are kept, so a column that is still listed keeps its
        	// filter object and state.
        	oldFilter = getFilter(middlePanel).toArray( new AbstractFilter[0] );
        	middlePanel.removeAll();
        } else
        	oldFilter = new AbstractFilter[0];
        //
        AbstractColumnDesc[] columnDescs = reduceSort( model.getAllColumnDescs() );
        AbstractFilter filterPanel = null;
        for ( AbstractColumnDesc columnDesc : columnDescs ) {
        	int i;
        	for ( i=0; i<oldFilter.length; i++ ) {
        		// Each old filter is taken at most once: setting its slot to null stops a later
        		// column with the same index from claiming it again.
        		if ( oldFilter[i] != null && columnDesc.columnIndex == oldFilter[i].getColumnIndex() ) {
        			filterPanel = oldFilter[i];
        			oldFilter[i] = null;
					break;
				}
        	}
        	// The loop ran to the end without a break, so no old filter matched and a new one is
        	// made from the column's type.
        	if ( i >= oldFilter.length ) {
        		int filterType = selectorTypeOf( columnDesc );
                filterPanel = makeFilterPanel( filterType, columnDesc.columnLabel );
                filterPanel.parseParams( Collections.emptyList() );
                filterPanel.setModel( table, (FilterModel) model, columnDesc );
	            filterPanel.setViewPanel( getViewPanel() );
        	}
        	if ( middlePanel == null ) {
        		middlePanel = new JPanel( FilterLayout.newFilterLayout() );
        	}
        	if ( filterPanel != null ) {
        		middlePanel.add( filterPanel.getComponent() );
        	}
        }
        if ( !(model instanceof FilterModel) ) {
        	return;
        }
        boolean disabled = false;
        FilterModel filterModel = (FilterModel)model;
        // Old filters left unclaimed belong to columns no longer listed; any of their selectors
        // that is enabled gets disabled so it stops filtering.
        for ( AbstractFilter filter : oldFilter ) {
        	if ( filter != null ) {
        		AbstractSelector selector = filter.selector;
	            if ( selector.isEnabled() ) {
	            	((FilterModel) model).disableSelector( filter.selector );
	            	disabled = true;
	            }
        	}
        }
        if ( disabled ) {
        	// One remap covers all the selectors disabled above.
        	filterModel.remap( true );
        }
        
        // filterPanel is non-null exactly when at least one column was listed; with none, the user
        // row is left out and usrPanel is cleared.
        if ( filterPanel != null ) {
        	if ( this.usrPanel == null ) {
        		this.usrPanel = new JPanel( new BorderLayout() );
        	}
            this.usrPanel.add( middlePanel, BorderLayout.CENTER );
            this.add( this.usrPanel );
        } else {
        	this.usrPanel = null;
        }
	}
	
	/**
	 * Maps a column descriptor to a code for makeFilterPanel: 2 gives a CheckFilter, 3 a
	 * ListFilter, 8 an MChoiceFilter, 13 a DoubleFilter, and 12 or the default 1 a TextFilter.
	 */
	public static int selectorTypeOf( AbstractColumnDesc columnDesc ) {
		return switch (columnDesc) {
			case ColumnDescBoolean _ -> 2;
			case ColumnDescKeylist _ -> 3;
			case ColumnDescKeylistString _ -> 3;
			case ColumnDescMultipleChoice _ -> 8;
			case AbstractColumnDescDecimal _ -> 12;
			case ColumnDescDouble _ -> 13;
			default -> 1;
		};
	}

	private static AbstractColumnDesc[] reduceSort( AbstractColumnDesc[] columnDescs ) {
		// The sort is stable, so columns with equal filterPosition keep their order from
		// getAllColumnDescs().
		return Arrays.stream( columnDescs ).filter(
				c -> c.filterPresent && !c.dependent && !c.virtual )
		.sorted( Comparator.comparing(c -> c.filterPosition) )
		.toArray( AbstractColumnDesc[]::new );
	}

	/**
	 * Liefert alle Filter zurück.
	 * @return the filter Panels.
	 */
	private static List<AbstractFilter> getFilter( JPanel panel ) {
		// Collects only the direct children that are filters, so toolbar items and navigation
		// panels in the same row are skipped.
		List<AbstractFilter> filters = new ArrayList<>();
		for ( Component c : panel.getComponents() ) {
			if ( c instanceof AbstractFilter filterComponent ) {
				filters.add( filterComponent );
			}
		}
		return filters;
	}

	public List<AbstractFilter> getAllFilter() {
		List<AbstractFilter> list = new ArrayList<>();
		// Walks this → row wrapper → middle panel → filter, casting every direct child of this to
		// Container; filters come back in display order.
		for ( Component container : getComponents() ) {
			// Das Component zeigt auf ein Containerpanel
			for ( Component c0 : ((Container)container).getComponents() ) {
				// Das Component zeigt ein Filterpanel
				if ( c0 instanceof JPanel panel ) {
					list.addAll( getFilter( panel ) );
				}
			}
		}
		return list;
	}

	/**
	 * Erstellt eine Liste aller Filter, die aktuell belegt sind und der Rest (bekommt keinen Eintrag).
	 * @return the stored stated.
	 */
	@Override
	public List<AbstractFilter> saveStatus() {
		List<AbstractFilter> list = new ArrayList<>();
		for ( Component container : getComponents() ) {
			// Das Component zeigt auf ein Containerpanel
			for ( Component c0 : ((Container)container).getComponents() ) {
				// Das Component zeigt ein Filterpanel
				if ( c0 instanceof JPanel panel ) {
					// Only filters whose hasFilterStatus() is true are kept, so restoreStatus()
					// later switches on just those.
					list.addAll( getFilter( panel ).stream()
							.filter(AbstractFilter::hasFilterStatus)
							.toList()
					);
				}
			}
		}
		return list;
	}

	/**
	 * Setzt die Filter, die eine Liste mit {@link #saveStatus()} freigegeben hat, zurück.
	 * @param list the saved stat.
	 */
	public static void clearStatus( List<AbstractFilter> list ) {
		// Switches off each listed filter; rebuild() passes all filters here, not only saved ones.
		setStatus( list, false );
	}


	/**
	 * Stellt die Filter, die eine Liste mit {@link #saveStatus()} freigegeben hat, ein.
	 * @param list the saved state.
	 */
	public static void restoreStatus( List<AbstractFilter> list ) {
		// Only the status is switched on; no values are passed to the filters.
		setStatus( list, true );
	}
	
	private static void setStatus(List<AbstractFilter> filters, boolean filterOn ) {
		for ( AbstractFilter filter : filters ) {
			filter.setFilterStatus( filterOn );
		}
	}

	/*
	 * Ist die Annahme, dass nur Filter mit einer Spalte möglich
	 */
	public void setFilter( int column, Object value, boolean filterOn ) {
		// The filter list is cached on first use; loadUsr() (also called by rebuild()) drops the cache.
		if ( this.allFilter == null ) {
			this.allFilter = getAllFilter();
		}
		for ( AbstractFilter filter : this.allFilter ) {
			// Only the first filter with the given column index is changed.
			if ( filter.getColumnIndex() == column ) {
				AbstractColumnDesc columnDesc = filter.getColumnDesc();
				// The value is converted to the string form the filter parses before the status is
				// set.
				filter.initValue( getValueString(columnDesc, value) );
				filter.setFilterStatus( filterOn );
				break;
			}
		}
	}
	
	private static String getValueString( AbstractColumnDesc columnDesc, Object value ) {
		// null passes through, so initValue receives null.
		if ( value == null ) {
			return null;
		} else if ( columnDesc instanceof ColumnDescBoolean ) {
			// Booleans become "1" or "0"; for such a column the value must be a Boolean, or the
			// cast fails.
			return ((Boolean)value)? "1" : "0"; 
		} else if ( columnDesc instanceof ColumnDescDouble od ) {
			// Double and date columns use their descriptor's formatting instead of toString().
			return od.formatValue( value );
		} else if ( columnDesc instanceof ColumnDescDate ) {
			return columnDesc.formatValue( value );
		} else {
			return value.toString();
		}
	}

	public SimpleFilterPanel copy() {
		// The copy shares the view panel and takes over the existing components; it does not run
		// init().
		SimpleFilterPanel copiedPanel = new SimpleFilterPanel( getViewPanel() );
		copiedPanel.myParams = this.myParams;
		copiedPanel.systemPanels = this.systemPanels;
		copiedPanel.usrPanel = this.usrPanel;
		for ( int i=0; i<this.systemPanels; i++ ) {
			// Index 0 is read each time because removing the first child shifts the rest forward,
			// so the first systemPanels children move over in order.
			Component c = this.getComponent( 0 );
			this.remove( c );
			copiedPanel.add( c );
		}
		if ( this.usrPanel != null ) {
			// A Swing component has only one parent, so adding usrPanel here removes it from this
			// panel, while both objects keep the reference in their field.
			copiedPanel.add( this.usrPanel );
		}
		return copiedPanel;
	}

	@Override
	public final JComponent getFilterPanelComponent() {
		return this;
	}

	/**
	 * Erzeugt ein neues Filterpanel
	 * @param type the filter type
	 * @param label Der Attributname der Spalte
	 * @return a filter panel.
	 */
	private static AbstractFilter makeFilterPanel( int type, String label ) {
        // Codes 1, 12 and 101 all create a TextFilter, 101 with the extra flag; 3 and 33 both
        // create a ListFilter, with 33 differing only in the parameters init() gives it.
        return switch ( type ) {
            case 1 -> new TextFilter(label);
			case 13 -> new DoubleFilter( label );
			case 12 -> new TextFilter(label);
			case 101 -> new TextFilter(label, true);
			case 3 -> new ListFilter(label);
			case 33 -> new ListFilter(label);
			case 2 -> new CheckFilter(label);
			case 5 -> new CurrentDateFilter(label);
			case 4 -> new SelectFilter(label);
			case 8 -> new MChoiceFilter(label);
	        case 32 -> new BooleanListFilter(label);
	        case 11 -> new EqualFilter(label);
	        case 303 -> new MultipleItemFilter(label);
            // Any code not listed aborts with IllegalArgumentException.
            default -> throw new IllegalArgumentException("Unkown filter type");
        };
    }

}
