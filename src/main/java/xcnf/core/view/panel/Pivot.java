/*
 * Turns a view's PIVOT property into context-menu actions and opens the chosen export profile on
 * the source panel's data. createMenuActions loads the property text, getEntries parses it with a
 * whitespace StringTokenizer and a one-token lookahead that matchesAccessProfile, getProfiles and
 * skipProfiles share, and createActions maps each parsed entry to an action. The spec is a run of
 * '[ accessProfile ... ]' brackets, each followed by 'usrNr [ profileName ... ]' groups, kept only
 * when the bracket names the context's access profile or $all. Choosing an action builds the
 * XCNF_EE panel on first use, loads the matching profile row and runs its export against the
 * source model or its selected rows.
 */
package xcnf.core.view.panel;

import java.awt.event.ActionEvent;
import java.io.IOException;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.StringTokenizer;

import javax.swing.AbstractAction;
import javax.swing.Action;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import xcnf.core.Global;
import xcnf.core.context.ViewContext;
import xcnf.core.context.ViewContexts;
import xcnf.core.view.ViewProperties;
import xcnf.core.view.export.CmdPanelEe;
import xcnf.core.view.export.CrossTable;
import xcnf.core.view.generator.ViewPanelGenerator;
import xcnf.core.view.model.ViewModel;
import xcnf.core.view.query.Condition;

public final class Pivot {

   /**
    * Signals an invalid pivot specification.
    */
   public static final class PivotException extends Exception {

      private static final long serialVersionUID = 1L;

      protected PivotException(String message) {
         super(message);
      }

      protected PivotException(String message, Throwable cause) {
         super(message, cause);
      }

   }

   private static final Logger logger = LoggerFactory.getLogger(Pivot.class);

   /**
    * Messages shared by the parser methods so each bracket error reads the same.
    */
   private static final String MISSING_CLOSING_BRACKET = "missing ]";
   private static final String EXPECTED_OPENING_BRACKET = "[ expected";

   /**
    * Null until the first open, then reused by every later open through this Pivot.
    */
   private ViewPanel myEePanel;
   /**
    * Supplies the view context, view description and model used when parsing and when opening.
    */
   private final ViewPanel mySrcPanel;
   /**
    * One-token lookahead shared by the parser methods; an empty string means no token is pending.
    * It is an instance field and is cleared at the start of each getEntries call.
    */
   private String token = "";

   /**
    * Creates a Pivot companion attached to the specified src panel
    *
    * @param srcPanel ViewPanel the Pivot should be registered to for accordant commands
    */
   public Pivot(ViewPanel srcPanel) {
      mySrcPanel = srcPanel;
   }

   /** creates the menu actions from the 'PIVOT' property of 'viewName', heeding the viewContext's access-profile. */
   List<Action> createMenuActions(String viewName) {
      try {
         // Only SQLException from loading is caught here; parse errors are already turned into an
         // empty list inside getEntries.
         String spec = ViewProperties.loadProperty(mySrcPanel.getViewContext(), viewName, ViewProperties.ViewPropertyKey.PIVOT);
         List<Entry> entries = getEntries(spec);
         if (entries.isEmpty()) {
            return Collections.emptyList();
         }
         return createActions(entries);
      }
      catch (SQLException exc) {
         logger.debug("can't extend context menu by pivot", exc);
         return Collections.emptyList();
      }
   }

   private List<Entry> getEntries(String spec) {
      if (spec == null) {
         return Collections.emptyList();
      }
      token = "";
      try {
         final StringTokenizer tokenizer = new StringTokenizer(spec);
         final List<Entry> entries = new ArrayList<>();
         // Example with access profile admin and spec '[ admin ] 5 [ sales "Q1 report" ] [ guest ]
         // 7 [ x ]': the first bracket matches, getProfiles adds (5,sales) and (5,Q1 report) and
         // stops on the pending '[', the guest bracket fails, and skipProfiles consumes the 7
         // group, giving two entries.
         final String accessProfile = ViewContexts.getAccessProfileFor(mySrcPanel.getViewContext());
         while (tokenizer.hasMoreTokens()) {
            // A '[' left pending by getProfiles is kept rather than overwritten, so the next
            // bracket is not lost.
            token = token.isEmpty() ? nextToken(tokenizer) : token;
            if (matchesAccessProfile(accessProfile, tokenizer)) {
               getProfiles(tokenizer, entries);
            } else {
               skipProfiles(tokenizer);
            }
         }
         return entries;
      }
      catch (PivotException exc) {
         // Any syntax error discards the whole spec, including entries parsed before the error,
         // and is logged only at debug level, so a broken property shows no pivot items.
         logger.atDebug().setMessage("invalid pivot spc.: {}").addArgument(spec).setCause(exc).log();
         return Collections.emptyList();
      }
   }

   private boolean matchesAccessProfile(String accessProfile, StringTokenizer tokenizer) throws PivotException {
      if (token.isEmpty()) {
         token = nextToken(tokenizer);
      }
      if (token.isEmpty()) {
         return false;
      }
      // Brackets must be separate tokens: '[admin]' written without spaces is one token and fails
      // here.
      if (!"[".equals(token)) {
         throw err(EXPECTED_OPENING_BRACKET);
      }
      token = nextToken(tokenizer);
      if (token.isEmpty()) {
         throw err(MISSING_CLOSING_BRACKET);
      }
      boolean res = false;
      while (!"]".equals(token)) {
         // A name equal to the access profile or $all sets the result, but reading continues to
         // ']' so the bracket is fully consumed; the token is then cleared so the caller reads
         // afresh.
         if (token.equals(accessProfile) || "$all".equals(token)) {
            res = true;
         }
         token = nextToken(tokenizer);
         if (token.isEmpty()) {
            throw err(MISSING_CLOSING_BRACKET);
         }
      }
      token = "";
      return res;
   }

   /**
    * Joins a quoted name that spans tokens: the leading quote is dropped from the current token,
    * and tokens are appended with single spaces until one ends in a quote. A one-token name such
    * as "x" is closed by its own quote. Whitespace runs inside the quotes
    * collapse to one space.
    */
   private String getString(StringTokenizer tokenizer) throws PivotException {
      if (token.length() > 1 && token.endsWith("\"")) {
         return token.substring(1, token.length() - 1);
      }
      final StringBuilder res = new StringBuilder(token.substring(1));
      while (tokenizer.hasMoreTokens()) {
         token = tokenizer.nextToken();
         if (token.endsWith("\"")) {
            res.append(' ').append(token.substring(0, token.length() - 1));
            return res.toString();
         }
         res.append(' ').append(token);
      }
      throw err("missing \"");
   }

   private void skipProfiles(StringTokenizer tokenizer) throws PivotException {
      while (true) {
         // skip usrNr
         if (token.isEmpty()) {
            if (tokenizer.hasMoreTokens()) {
               token = tokenizer.nextToken();
            } else {
               return;
            }
         }
         // Stops without consuming at the next bracket so getEntries can test it, or at end of
         // input.
         if (token.isEmpty() || token.startsWith("[")) {
            return;
         }
         try {
            // The number is only checked for format, and its value is dropped with the names; text
            // such as 5x or a value beyond int range fails.
            Integer.valueOf(token);
         }
         catch (NumberFormatException exc) {
            throw new PivotException("invalid usrNr", exc);
         }
         token = nextToken(tokenizer);
         if (!"[".equals(token)) {
            throw err(EXPECTED_OPENING_BRACKET);
         }
         token = nextToken(tokenizer);
         if (token.isEmpty()) {
            throw err(MISSING_CLOSING_BRACKET);
         }
         do {
            token = nextToken(tokenizer);
            if (token.isEmpty()) {
               throw err(MISSING_CLOSING_BRACKET);
            }
            if (!"]".equals(token)) {
               if (token.startsWith("\"")) {
                  token = getString(tokenizer);
               }
            }
         } while (!"]".equals(token));
         token = "";
      }
   }

   /** parses groups 'usrNr [ profile_name ... ]' (profile names optionally quoted)
    * until the next access-profile bracket or the end of the spec.
    */
   private void getProfiles(StringTokenizer tokenizer, List<Entry> entries) throws PivotException {
      while (true) {
         if (token.isEmpty()) {
            token = nextToken(tokenizer);
         }
         if (token.isEmpty() || token.startsWith("[")) {
            return;
         }
         final int userNr;
         try {
            // parseInt rejects non-digits and values beyond int range, both reported as invalid
            // usrNr.
            userNr = Integer.parseInt(token);
         }
         catch (NumberFormatException exc) {
            throw new PivotException("invalid usrNr", exc);
         }
         token = nextToken(tokenizer);
         if (!"[".equals(token)) {
            throw err(EXPECTED_OPENING_BRACKET);
         }
         do {
            token = nextToken(tokenizer);
            if (token.isEmpty()) {
               throw err(MISSING_CLOSING_BRACKET);
            }
            if (!"]".equals(token)) {
               if (token.startsWith("\"")) {
                  // getString may consume several more tokens; its result replaces token, so the
                  // loop test then sees the joined name.
                  token = getString(tokenizer);
               }
               final String profileName = token;
               // Each name inside the bracket becomes its own entry with the same user number, and
               // duplicates are kept: '3 [ a b ]' adds (3,a) and (3,b).
               entries.add(new Entry(Integer.valueOf(userNr), profileName));
            }
         } while (!"]".equals(token));
         // Reads ahead past ']'; if that token starts with '[', the loop returns and leaves it
         // pending for getEntries.
         token = nextToken(tokenizer);
      }
   }

   private static String nextToken(StringTokenizer tokenizer) {
      // An empty result marks end of input, which every parser method checks for.
      return tokenizer.hasMoreTokens() ? tokenizer.nextToken() : "";
   }

   private static PivotException err(String msg) {
      // Only builds the exception, so callers write throw err(...).
      return new PivotException(msg);
   }

   /**
    * User number and profile name together select the profile row in refresh.
    */
   private record Entry(Integer usrNr, String profileName) {}

   private List<Action> createActions(List<Entry> entries) {
      final List<Action> actions = new ArrayList<>();
      for (Entry entry : entries) {
         // A $config entry becomes the cross-table configuration action on the source model
         // instead of an open action; actions keep the spec's order.
         final Action action = "$config".equals(entry.profileName()) ?
          CrossTable.getAction("konfigurieren ...", mySrcPanel.getViewModel()) :
          new OpenAction(entry);
         actions.add(action);
      }
      return actions;
   }

   private final class OpenAction extends AbstractAction {

      private static final long serialVersionUID = 1L;

      private final Entry entry;

      public OpenAction(final Entry entry) {
         // The menu label is the profile name.
         super(entry.profileName());
         this.entry = entry;
      }

      @Override
      public void actionPerformed(ActionEvent event) {
         try {
            open(entry);
         }
         catch (IOException | SQLException exc) {
            // IO and SQL failures are reported through Global.err with the source context; runtime
            // exceptions propagate.
            Global.err(mySrcPanel.getViewContext(), "\u00d6ffnen fehlgeschlagen", exc);
         }
      }

   }

   private void open(Entry entry) throws IOException, SQLException {
      if(myEePanel == null) {
         myEePanel = makeEePanel(mySrcPanel.getViewContext());
      }
      // The view name is read from the source panel at click time, not when the menu was built.
      String viewName = mySrcPanel.getViewDesc().getViewName();
      Integer usrNr = entry.usrNr();
      String profile = entry.profileName();
      ViewModel src = mySrcPanel.getViewModel();
      doXcnf(mySrcPanel.getViewContext(), myEePanel, viewName, usrNr, profile, src);
   }

   private static ViewPanel makeEePanel(ViewContext ctx) {
      ViewPanel eeViewPanel = ViewPanelGenerator.generator(ctx)
            .viewName("XCNF_EE")
            .noData()
            .generateViewPanel();
      // init runs here, once per panel; start runs in doXcnf after each profile load.
      eeViewPanel.init();
      return eeViewPanel;
   }

   private static void refresh(ViewModel viewModel, String viewName, int usrNr, String profile) throws IOException {
      // The three bind parameters follow the placeholders in order: view name, user number,
      // profile name.
      final String where = "view_name=? and erz_benutzer_nr=? and profile_name=?";
      viewModel.refresh(Condition.of(where, viewName, usrNr, profile));
      // The message holds the where template, not the bound values.
      if (viewModel.getRowCount() == 0) {
         throw new IOException("unbekanntes Profil: " + where);
      }
   }

   public static ViewPanel doXcnf(ViewContext ctx, ViewPanel eePanel, String viewName, int usrNr, String profile, ViewModel src) throws IOException, SQLException {
      // With a null panel a new one is built on each call; returning it lets callers pass it back
      // next time.
      if (eePanel == null) {
         eePanel = makeEePanel(ctx);
      }
      // Loading the profile comes first, so an unknown profile throws before the panel is started
      // or the source copied.
      refresh(eePanel.getViewModel(), viewName, usrNr, profile);
      eePanel.start();
      final ViewPanel viewPanel = src.getViewPanel();
      // A model without a panel is used whole; otherwise a copy limited to the panel's selected
      // model rows is exported.
      final ViewModel viewModel = viewPanel == null ? src : src.copy(ViewPanels.selectedModelRowsOf(viewPanel), false);
      // The XCNF_EE view's command panel must be a CmdPanelEe, or this cast throws
      // ClassCastException.
      final CmdPanelEe cmd = (CmdPanelEe)eePanel.getCmdPanel();
      cmd.setSrcModel(viewModel);
      cmd.doXcnf();
      cmd.doCancel();
      return eePanel;
   }

}
