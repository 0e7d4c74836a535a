/*
 * Builds the options window of the timestamp reader. It turns the window's settings into a
 * space-separated macro option string and hands that string to Main.process for the current image.
 * Each widget starts from a value stored in ImageJ preferences, and every Read that finds an image
 * stores all values back and saves them. The Logging submenu switches the shared IJLogger between
 * three modes and remembers the choice. Two listeners keep inputs enabled in step with the
 * checkboxes and the report type, and quit detaches from the ImageJ main window and cleans up the
 * logger.
 */
package timestamps;

import ij.ImagePlus;
import ij.Prefs;
import ij.WindowManager;

import java.awt.Component;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Image;
import java.awt.Insets;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.KeyEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.Objects;

import javax.swing.Box;
import javax.swing.ButtonGroup;
import javax.swing.DefaultListCellRenderer;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JMenu;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JRadioButtonMenuItem;
import javax.swing.JSpinner;
import javax.swing.SpinnerNumberModel;
import javax.swing.border.EmptyBorder;

import timestamps.shared.IJFrame;
import timestamps.shared.IJLogger;
import timestamps.shared.MacroOptions;

/**
 * The main dialog with various options for configuring the readout.
 */
public class Dialog extends IJFrame implements ActionListener, ItemListener {

    /**
     * Preference keys: each is read once in the constructor for a widget's initial state and
     * written again after each Read, so renaming one drops the user's stored value.
     */
    private static final String PREFS_BREAKS = "timestamps.breaks";
    private static final String PREFS_BREAK_NUMBER = "timestamps.break.number";
    private static final String PREFS_REPORT = "timestamps.report";
    private static final String PREFS_REPORT_TYPE = "timestamps.report.type";
    /**
     * Key under which the channel spinner value is kept.
     */
    private static final String PREFS_CHANNEL_NUMBER = "timestamps.frame.number";
    private static final String PREFS_SLICE_NUMBER = "timestamps.slice.number";
    private static final String PREFS_SHOW = "timestamps.show";
    private static final String PREFS_AUTOSAVE = "timestamps.autosave";
    private static final String PREFS_OVERLAY = "timestamps.overlay";
    private static final String PREFS_EXIT = "timestamps.exit";
    private static final String PREFS_LOGGING = "timestamps.logging";

    /**
     * Receives the assembled option string through process when Read is pressed.
     */
    private final Main main;
    /**
     * Shared logger whose mode the Logging menu sets; quit calls its cleanup.
     */
    private final IJLogger logger;
    /**
     * When selected, a Read that found an image ends with quit; its state is stored under
     * PREFS_EXIT.
     */
    private final JCheckBoxMenuItem exitBox;

    /**
     * Labels are fields so actionPerformed can gray them out together with their spinners.
     */
    private final JLabel channelLabel;
    private final JLabel sliceLabel;
    private final JSpinner breaksSpinner;
    private final JSpinner channelSpinner;
    private final JSpinner sliceSpinner;
    private final SpinnerNumberModel breaksModel;
    /**
     * Channel and slice models hold doubles; getNumber().intValue() truncates them when options
     * and preferences are written.
     */
    private final SpinnerNumberModel channelModel;
    private final SpinnerNumberModel sliceModel;
    private final JCheckBox breaksBox;
    private final JCheckBox reportBox;
    private final JCheckBox displayBox;
    private final JCheckBox autosaveBox;
    private final JCheckBox overlayBox;
    private final JComboBox<Report> reportCombo;
    /**
     * Components switched on and off together in itemStateChanged: the combo, the channel and
     * slice labels and spinners, and the display, autosave and overlay boxes.
     */
    private final ArrayList<JComponent> reportComponents;
    /**
     * Quits this frame when the ImageJ main window closes; quit removes it again.
     */
    private final WindowAdapter mainWindowListener;

    /**
     * Creates the dialog.
     *
     * @param main the {@link Main} instance
     * @param logger the logger
     */
    Dialog(Main main, IJLogger logger) {
        super(Main.TITLE);

        this.main = main;
        this.logger = logger;

        // Added to the Options menu provided by IJFrame; it starts unselected unless a stored
        // preference says otherwise.
        this.exitBox = new JCheckBoxMenuItem("Exit when done");
        exitBox.setSelected(Prefs.get(PREFS_EXIT, false));
        exitBox.setToolTipText("Quits this dialog on completion");
        getMenu("Options").add(exitBox);

        // SUBMENU FOR IJLOGGER MODES //////////////////////////////////////////
        JMenu menu = new JMenu("Logging");
        getMenu("Options").add(menu);
        ButtonGroup group = new ButtonGroup();
        // getForCommand can return null for an unknown command, which the listener below treats as
        // INTERACTIVE.
        MacroOptions<IJLogger.Mode> modes = new MacroOptions<>(IJLogger.Mode.class);
        MacroOptions<Report> reports = new MacroOptions<>(Report.class);

        // Listener for the IJLogger modes.
        ActionListener listener = (ActionEvent evt) -> {
            IJLogger.Mode mode = modes.getForCommand(evt.getActionCommand());
            // A null mode falls back to interactive logging, and that same fallback is what gets
            // stored.
            switch (mode == null ? IJLogger.Mode.INTERACTIVE : mode) {
                case INTERACTIVE:
                    logger.setInteractiveLogging();
                    break;
                case SILENT:
                    logger.setSilentLogging();
                    break;
                case SYSTEM:
                    logger.setSystemLogging();
            }
            Prefs.set(PREFS_LOGGING, (mode != null ? mode : IJLogger.Mode.INTERACTIVE).getCommand());
        };

        // Selected at init: interactive if preference is not readable or found.
        IJLogger.Mode preferred = modes.getForCommand(Prefs.get(PREFS_LOGGING, IJLogger.Mode.INTERACTIVE.getCommand()));
        // One radio button per mode, all in one ButtonGroup, so at most one stays selected.
        for (IJLogger.Mode m : EnumSet.of(IJLogger.Mode.INTERACTIVE, IJLogger.Mode.SILENT, IJLogger.Mode.SYSTEM)) {
            JRadioButtonMenuItem button = new JRadioButtonMenuItem(m.getLabel());
            button.setToolTipText(m.getDescription());
            button.setActionCommand(m.getCommand());
            button.addActionListener(listener);
            group.add(button);
            menu.add(button);
            // If the stored command matches no mode, preferred is null, so no button starts
            // selected and no mode is applied here.
            if (m == preferred) { // Set at init
                button.setSelected(true);
                // The listener is called by hand because setSelected sends no ActionEvent; this
                // applies the stored mode to the logger at startup.
                listener.actionPerformed(new ActionEvent(button, 0, m.getCommand()));
            }
        }
        ////////////////////////////////////////////////////////////////////////

        JPanel cp = new JPanel();
        setContentPane(cp);
        cp.setBorder(new EmptyBorder(10, 10, 10, 10));
        cp.setLayout(new GridBagLayout());
        // One GridBagConstraints object is reused for every cell, so gridx, gridy, gridwidth and
        // fill carry over between add calls and each block resets only the fields it needs.
        GridBagConstraints c = new GridBagConstraints();
        c.fill = GridBagConstraints.NONE;
        c.anchor = GridBagConstraints.LINE_START;
        c.insets = new Insets(0, 0, 5, 5);

        // BREAK CHECKBOX AND SPINNER
        boolean doBreaks = Prefs.get(PREFS_BREAKS, true);
        // Registered for item events, so toggling it enables or disables the breaks spinner.
        breaksBox = createBox(Option.BREAKS.getLabel(), doBreaks, true,
                Option.BREAKS.getDescription());
        int breaks = Prefs.getInt(PREFS_BREAK_NUMBER, 1);
        // Break count runs from 1 to 10 in steps of 1; Swing's constructor throws
        // IllegalArgumentException if the stored value lies outside that range.
        breaksModel = new SpinnerNumberModel(breaks, 1, 10, 1);
        breaksSpinner = new JSpinner(breaksModel);
        breaksSpinner.setEnabled(doBreaks);
        c.gridx = 0;
        c.gridy = 0;
        cp.add(breaksBox, c);
        c.gridx++;
        cp.add(breaksSpinner, c);

        // REPORT CHECKBOX
        boolean doReport = Prefs.get(PREFS_REPORT, true);
        reportBox = createBox(Option.REPORT.getLabel(), doReport, true,
                Option.REPORT.getDescription());
        c.gridx = 0;
        c.gridy++;
        cp.add(reportBox, c);

        // The combo holds Report constants shown by their labels; the stored type, frame by
        // default, is preselected.
        reportCombo = new JComboBox<>(reports.getAllAsArray());
        reportCombo.setSelectedItem(reports.getForCommand(Prefs.get(PREFS_REPORT_TYPE, Report.FRAME.getCommand())));
        // The renderer adds each report's description as a tooltip and grays the entries out while
        // the combo is disabled.
        DefaultListCellRenderer renderer = new DefaultListCellRenderer() {
            @Override
            public Component getListCellRendererComponent(JList list, Object value, int index,
                    boolean isSelected, boolean cellHasFocus) {
                Report report = (Report) value;
                JComponent c = (JComponent) super.getListCellRendererComponent(list, value,
                        index, isSelected, cellHasFocus);
                c.setToolTipText(report.getDescription());
                c.setEnabled(reportCombo.isEnabled());
                return c;
            }
        };
        reportCombo.setRenderer(renderer);
        reportCombo.setEnabled(doReport);
        // The dialog handles combo changes itself; actionPerformed tells them apart from the Read
        // button by event source.
        reportCombo.addActionListener(this);

        // Save/gray-out list
        reportComponents = new ArrayList<>(3);
        reportComponents.add(reportCombo);

        c.gridx++;
        // gridwidth stays 2 for the channel, slice, display and autosave rows until it is changed
        // for the Read button.
        c.gridwidth = 2;
        cp.add(reportCombo, c);
        
        channelLabel = new JLabel("Channel");
        reportComponents.add(channelLabel);
        // Channel spinner runs from 1 to 100 and starts at 1 when no value is stored.
        channelModel = new SpinnerNumberModel(Prefs.get(PREFS_CHANNEL_NUMBER, 1d),
                1d, 100d, 1);
        channelSpinner = new JSpinner(channelModel);
        channelSpinner.setEnabled(doReport);
        reportComponents.add(channelSpinner);
        c.gridx = 1;
        c.gridy++;
        cp.add(channelLabel, c);
        c.gridx++;
        cp.add(channelSpinner, c);

        sliceLabel = new JLabel("Slice");
        reportComponents.add(sliceLabel);
        // Slice spinner runs from 1 to 300.
        sliceModel = new SpinnerNumberModel(Prefs.get(PREFS_SLICE_NUMBER, 1d),
                1d, 300d, 1);
        sliceSpinner = new JSpinner(sliceModel);
        sliceSpinner.setEnabled(doReport);
        reportComponents.add(sliceSpinner);
        c.gridx = 1;
        c.gridy++;
        cp.add(sliceLabel, c);
        c.gridx++;
        cp.add(sliceSpinner, c);
        // With the report on, the channel and slice inputs follow the stored report type.
        if (doReport && reportCombo.getSelectedItem() != null) {
            // A synthetic event with reportCombo as its source runs only the report-type branch of
            // actionPerformed.
            actionPerformed(new ActionEvent(reportCombo, ActionEvent.ACTION_PERFORMED, null));
        }

        boolean show = Prefs.get(PREFS_SHOW, true);
        // Display, autosave and overlay get no item listener; they are only read when Read is
        // pressed, and only while the report box is selected.
        displayBox = createBox(Option.DISPLAY.getLabel(), show, false,
                Option.DISPLAY.getDescription());
        displayBox.setEnabled(doReport);
        reportComponents.add(displayBox);
        c.gridx = 0;
        c.gridy++;
        cp.add(displayBox, c);

        boolean autosave = Prefs.get(PREFS_AUTOSAVE, false);
        autosaveBox = createBox(Option.AUTOSAVE.getLabel(), autosave, false,
                Option.AUTOSAVE.getDescription());
        autosaveBox.setEnabled(doReport);
        reportComponents.add(autosaveBox);
        c.gridx = 0;
        c.gridy++;
        cp.add(autosaveBox, c);

        boolean overlay = Prefs.get(PREFS_OVERLAY, false);
        overlayBox = createBox(Option.OVERLAY.getLabel(), overlay, false,
                Option.OVERLAY.getDescription());
        // Overlay joins the report group, so toggling the report box changes its enabled state;
        // its token is only emitted inside the report block.
        reportComponents.add(overlayBox);
        c.gridx = 0;
        c.gridy++;
        c.gridwidth = 2;
        cp.add(overlayBox, c);

        // MAIN BUTTON
        c.gridx = 0;
        c.gridy++;
        cp.add(Box.createVerticalStrut(5), c);
        JButton readButton = new JButton("Read");
        readButton.addActionListener(this);
        readButton.setMnemonic(KeyEvent.VK_R);
        c.gridy++;
        // The Read button fills its row horizontally across four columns.
        c.fill = GridBagConstraints.HORIZONTAL;
        c.gridwidth = 4;
        cp.add(readButton, c);

        pack();

        // Intercept the main window's exit
        mainWindowListener = new WindowAdapter() {
            @Override
            public void windowClosing(WindowEvent evt) {
                quit();
            }
        };
        // ij is the ImageJ main window from IJFrame; without one, no close hook is installed and
        // quit skips removing it.
        if (ij != null) {
            ij.addWindowListener(mainWindowListener);
        }
    }

    // ********************************************************************* //
    /**
     * Handles the report selection and the "Read" button.
     */
    @Override
    public void actionPerformed(ActionEvent evt) {
        // Events come from the report combo, including the synthetic one in the constructor, or
        // from the Read button; any other source is handled as Read.
        if (evt.getSource().equals(reportCombo)) {
            // Compared by label, since Report.toString returns it. Frame enables channel and
            // slice, channel keeps only slice, slice keeps only channel, and all disables both,
            // matching the numbers later added to the option string.
            String selected = Objects.requireNonNull(reportCombo.getSelectedItem()).toString();
            if (selected.equals(Report.FRAME.getLabel())) {
                channelLabel.setEnabled(true);
                channelSpinner.setEnabled(true);
                sliceLabel.setEnabled(true);
                sliceSpinner.setEnabled(true);
            } else if (selected.equals(Report.CHANNEL.getLabel())) {
                channelLabel.setEnabled(false);
                channelSpinner.setEnabled(false);
                sliceLabel.setEnabled(true);
                sliceSpinner.setEnabled(true);
            } else if (selected.equals(Report.SLICE.getLabel())) {
                channelLabel.setEnabled(true);
                channelSpinner.setEnabled(true);
                sliceLabel.setEnabled(false);
                sliceSpinner.setEnabled(false);
            } else if (selected.equals(Report.ALL.getLabel())) {
                channelLabel.setEnabled(false);
                channelSpinner.setEnabled(false);
                sliceLabel.setEnabled(false);
                sliceSpinner.setEnabled(false);
            }
        } else {
            // Read stops with an error box and stores no preferences when no image is open.
            ImagePlus imp = WindowManager.getCurrentImage();
            if (imp == null) {
                JOptionPane.showMessageDialog(null, "There is no image open", Main.TITLE,
                        JOptionPane.ERROR_MESSAGE, null);
                return;
            }

            // Tokens are command=value or a bare command, separated by spaces. Example: breaks on
            // with 2, report frame, channel 1, slice 3 and display on give breaks=2 report=frame
            // channel=1 slice=3 display.
            StringBuilder sb = new StringBuilder();
            if (breaksBox.isSelected()) {
                sb.append(Option.BREAKS.getCommand());
                sb.append("=");
                sb.append(breaksModel.getNumber().intValue());
                sb.append(" ");
            }

            // All report-related tokens are emitted only inside this block, so with the report box
            // off, the display, autosave and overlay boxes are ignored.
            if (reportBox.isSelected()) {
                sb.append(Option.REPORT.getCommand());
                sb.append("=");
                Report selection = (Report) reportCombo.getSelectedItem();
                if (selection == null) {
                    sb.append(Report.FRAME.getCommand()); // In case nothing was selected
                } else {
                    sb.append(selection.getCommand());
                }
                sb.append(" ");

                // Channel is added for frame and slice reports, slice for frame and channel
                // reports, and neither for all. A null selection writes frame but adds neither
                // number, since both comparisons fail.
                if (selection == Report.FRAME || selection == Report.SLICE) {
                    sb.append(Option.CHANNEL.getCommand());
                    sb.append("=");
                    sb.append(channelModel.getNumber().intValue());
                    sb.append(" ");
                }
                if (selection == Report.FRAME || selection == Report.CHANNEL) {
                    sb.append(Option.SLICE.getCommand());
                    sb.append("=");
                    sb.append(sliceModel.getNumber().intValue());
                    sb.append(" ");
                }
                if (displayBox.isSelected()) {
                    sb.append(Option.DISPLAY.getCommand());
                    sb.append(" ");
                }
                if (autosaveBox.isSelected()) {
                    sb.append(Option.AUTOSAVE.getCommand());
                    sb.append(" ");
                }
                // Overlay has no trailing space; trim removes the one left by any other last
                // token. With every box off the string is empty, and process rejects it with a
                // warning.
                if (overlayBox.isSelected()) {
                    sb.append(Option.OVERLAY.getCommand());
                }
            }
            // Preferences are stored after process returns, so they are saved even when processing
            // only logged an error.
            main.process(sb.toString().trim());

            // Save current values (if known) in preferences
            Prefs.set(PREFS_BREAKS, breaksBox.isSelected());
            Prefs.set(PREFS_BREAK_NUMBER, breaksModel.getNumber().intValue());
            Prefs.set(PREFS_REPORT, reportBox.isSelected());
            Report type = (Report) reportCombo.getSelectedItem();
            if (type != null)
            {
                Prefs.set(PREFS_REPORT_TYPE, type.getCommand());
            }
            // Stored as ints, then read back as doubles by Prefs.get in the constructor.
            Prefs.set(PREFS_CHANNEL_NUMBER, channelModel.getNumber().intValue());
            Prefs.set(PREFS_SLICE_NUMBER, sliceModel.getNumber().intValue());
            Prefs.set(PREFS_SHOW, displayBox.isSelected());
            Prefs.set(PREFS_AUTOSAVE, autosaveBox.isSelected());
            Prefs.set(PREFS_OVERLAY, overlayBox.isSelected());
            Prefs.set(PREFS_EXIT, exitBox.isSelected());
            // Writes the preferences file now rather than waiting for ImageJ to save it on exit.
            Prefs.savePreferences();

            if (exitBox.isSelected()) {
                quit();
            }
        }
    }

    @Override
    public void itemStateChanged(ItemEvent evt) {
        // Only checkboxes created with addListener true reach this method: the report and breaks
        // boxes.
        Object source = evt.getSource();
        boolean selected = false;
        if (evt.getStateChange() == ItemEvent.SELECTED) {
            selected = true;
        }

        if (source == reportBox) {
            // Sets every report component alike, including the channel and slice inputs, whatever
            // report type is selected.
            for (JComponent jc : reportComponents) {
                jc.setEnabled(selected);
            }
        } else if (source == breaksBox) {
            breaksSpinner.setEnabled(selected);
        }
    }
    // ********************************************************************* //

    /**
     * Displays the about dialog.
     */
    @Override
    protected void displayAbout() {
        Image icon = Toolkit.getDefaultToolkit().getImage(Dialog.class.getResource("/biooptics.png"));
        JOptionPane.showMessageDialog(null,
                "\u00A9 2020, Jane Doe, Example University\n\n"
                + "Version " + Main.VERSION + "\n\n"
                + "Contains the 'Strings' comparator library written\n by John Roe (2006)",
                Main.TITLE, JOptionPane.INFORMATION_MESSAGE, new ImageIcon(icon));
    }

    @Override
    protected void quit() {
        if (ij != null) {
            // The hook is removed first so that a later close of the ImageJ window does not call
            // quit again; the logger is cleaned up before IJFrame's own quit.
            ij.removeWindowListener(mainWindowListener);
        }
        logger.cleanup();
        super.quit();
    }

    /**
     * Only boxes created with addListener true send their changes to itemStateChanged.
     */
    private JCheckBox createBox(String label, boolean setSelected, boolean addListener,
            String tooltip) {
        JCheckBox box = new JCheckBox(label);
        box.setSelected(setSelected);
        if (addListener) {
            box.addItemListener(this);
        }
        box.setToolTipText(tooltip);

        return box;
    }
}
