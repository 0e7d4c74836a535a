package timestamps.shared;

import ij.IJ;

import java.awt.Component;
import java.awt.Font;
import java.awt.Insets;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.UIManager;
import javax.swing.WindowConstants;

/**
 * Class allowing the notification of important messages to the user. Depending
 * on the current {@link Mode}, log messages can be printed to ImageJ's log
 * window, displayed in popup dialogs, written to a log file or redirected to
 * the {@link System#out} and {@link System#err} output streams.
 * Only messages written to a log file are timestamped.
 * <p>
 * The current plugin's name is added as header to each message.
 *
 * @see Mode
 */
public class IJLogger {

	/**
	 * Prepended to every message.
	 */
	private final String title;
	private Mode mode;
	/**
	 * Stays null until setFileLogging succeeds. It is passed to every mode, but only FILE writes
	 * to it.
	 */
	private Path logPath;

	/**
	 * Creates a new instance of {@link IJLogger} with {@code title} as header.
	 *
	 * @param title the string to be prepended to log entries
	 */
	public IJLogger(final String title) {
		this.title = title;
		mode = Mode.INTERACTIVE;
	}

	/**
	 * Sets the logging mode to {@link Mode#IMAGEJ ImageJ}
	 */
	public void setImageJLogging() {
		mode = Mode.IMAGEJ;
	}

	/**
	 * Sets the logging mode to {@link Mode#INTERACTIVE Interactive}
	 */
	public void setInteractiveLogging() {
		mode = Mode.INTERACTIVE;
	}

	/**
	 * Sets the logging mode to {@link Mode#SILENT Silent}
	 */
	public void setSilentLogging() {
		mode = Mode.SILENT;
	}

	/**
	 * Enables logging of all log messages to the provided file. Note that logging
	 * mode is automatically set to {@link Mode#FILE} if the file is successfully
	 * created/writable.
	 *
	 * @param path the log file
	 * @return true if file logging was successful
	 */
	public boolean setFileLogging(final Path path) {
		// A missing file is created, and an existing file must be writable. On failure, the mode
		// and the log path stay unchanged.
		final boolean success;
		if (Files.notExists(path)) {
			try {
				Files.createFile(path);
				success = true;
			} catch (final IOException e) {
				return false;
			}
		} else {
			success = Files.isWritable(path);
		}
		if (success) {
			logPath = path;
			mode = Mode.FILE;
		}
		return success;
	}

	/**
	 * Sets the logging mode to {@link Mode#SYSTEM System}
	 */
	public void setSystemLogging() {
		mode = Mode.SYSTEM;
	}

	/**
	 * Sends an information message to the user according to the current
	 * {@link Mode}.
	 *
	 * @param s the log message
	 */
	public void info(final String s) {
		mode.info(title, s, logPath);
	}

	/**
	 * Sends a warning message to the user according to the current
	 * {@link Mode}.
	 *
	 * @param s the log message
	 */
	public void warning(final String s) {
		mode.warning(title, s, logPath);
	}

	/**
	 * Sends an error message to the user according to the current
	 * {@link Mode}.
	 *
	 * @param s the log message
	 */
	public void error(final String s) {
		mode.error(title, s, logPath);
	}

	/**
	 * Sends an exception to the user according to the current
	 * {@link Mode}.
	 *
	 * @param e the exception
	 */
	public void error(final Exception e) {
		mode.error(title, e, logPath);
	}

	/**
	 * Deletes the log file if it is writable and has no messages.
	 */
	public void cleanup() {
		// The file counts as empty only if the first readLine returns null; even a single blank
		// line keeps it. The reader is closed before deleting because some platforms refuse to
		// delete an open file.
		if (logPath != null && Files.isWritable(logPath)) {
			try (BufferedReader br = new BufferedReader(new FileReader(logPath.toFile()))) {
				if (br.readLine() == null) {
					br.close();
					Files.delete(logPath);
				}
			} catch (final Exception ignored) {
				// unable to read or delete: no need to notify
			}
		}
	}

	/**
	 * Enum listing different ways to log messages and provides logger-specific
	 * implementations.
	 */
	public enum Mode implements MacroOption<Mode> {

		/**
		 * Each constant passes its command, label, parameter class and description, then
		 * implements the four message kinds.
		 */
		INTERACTIVE("interactive", "Interactive", null, "Displays warnings"
				+ "and errors in dialogs, prints infos to ImageJ's log window") {

			@Override
			void info(final String title, final String message, final Path path) {
				IJ.log(title + " [info] " + message);
			}

			@Override
			void warning(final String title, final String message, final Path path) {
				final JPanel panel = new JPanel();
				panel.setLayout(new BoxLayout(panel, BoxLayout.Y_AXIS));

				// The header uses the default label font, bold and one point larger.
				Font font = UIManager.getDefaults().getFont("Label.font");
				font = font.deriveFont(Font.BOLD, font.getSize2D() + 1);
				final JLabel header = new JLabel("Warning");
				header.setFont(font);
				panel.add(Box.createVerticalStrut(5));
				panel.add(header, Float.valueOf(0));
				panel.add(Box.createVerticalStrut(10));
				panel.add(new JLabel(message), Float.valueOf(0));
				panel.add(Box.createVerticalStrut(5));

				JOptionPane.showMessageDialog(
						null, panel, title, JOptionPane.WARNING_MESSAGE);
			}

			@Override
			void error(final String title, final String message, final Path path) {
				final JPanel panel = new JPanel();
				panel.setLayout(new BoxLayout(panel, BoxLayout.Y_AXIS));

				Font font = UIManager.getDefaults().getFont("Label.font");
				font = font.deriveFont(Font.BOLD, font.getSize2D() + 1);
				final JLabel header = new JLabel("Error");
				header.setFont(font);
				panel.add(Box.createVerticalStrut(5));
				panel.add(header, Float.valueOf(0));
				panel.add(Box.createVerticalStrut(10));
				panel.add(new JLabel(message), Float.valueOf(0));
				panel.add(Box.createVerticalStrut(5));

				JOptionPane.showMessageDialog(
						null, panel, title, JOptionPane.ERROR_MESSAGE);
			}

			@SuppressWarnings("resource")
			@Override
			void error(final String title, final Exception e, final Path path) {
				final JPanel panel = new JPanel();
				panel.setLayout(new BoxLayout(panel, BoxLayout.Y_AXIS));

				Font font = UIManager.getDefaults().getFont("Label.font");
				font = font.deriveFont(Font.BOLD, font.getSize2D() + 1);
				final JLabel header = new JLabel("Exception");
				header.setFont(font);
				panel.add(Box.createVerticalStrut(5));
				panel.add(header, Float.valueOf(0));
				panel.add(Box.createVerticalStrut(10));
				panel.add(new JLabel(e.getMessage()), Float.valueOf(0));
				panel.add(Box.createVerticalStrut(5));
				panel.add(new JLabel(e.getStackTrace()[0].toString()), Float.valueOf(0));
				panel.add(Box.createVerticalStrut(10));

				final StringWriter stackTraceWriter = new StringWriter();
				e.printStackTrace(new PrintWriter(stackTraceWriter));
				// The full trace goes in a scrollable area of 8 rows by 40 columns.
				final JTextArea textArea = new JTextArea(stackTraceWriter.toString(), 8, 40);
				textArea.setMargin(new Insets(2, 2, 2, 2));
				final JScrollPane scroll = new JScrollPane(textArea);
				scroll.setAlignmentX(Component.LEFT_ALIGNMENT);
				panel.add(scroll);

				final String[] options = { "OK", "Save..." };
				final JOptionPane optionPane = new JOptionPane(panel,
						JOptionPane.ERROR_MESSAGE, JOptionPane.YES_NO_OPTION, null, options, options[0]);

				final JDialog dialog = optionPane.createDialog(null, title + " - Error");
				// Closing from the title bar only disposes the dialog; no option is chosen, so the
				// Save branch below is skipped.
				dialog.setDefaultCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE);
				dialog.addWindowListener(new WindowAdapter() {
					@Override
					public void windowClosing(final WindowEvent we) {
						dialog.dispose();
					}
				});
				// Any button press changes the "value" property. createDialog returns a modal
				// dialog, so hiding it here lets setVisible(true) below return.
				optionPane.addPropertyChangeListener(evt -> {
					final String propertyName = evt.getPropertyName();
					if (dialog.isVisible() && evt.getSource() == optionPane && propertyName.equals("value")) {
						dialog.setVisible(false);
					}
				});
				dialog.setResizable(true);
				dialog.pack();
				dialog.setVisible(true);

				// closing the dialog leaves a null value
				if ("Save...".equals(optionPane.getValue())) {

					// Find a suitable .txt path
					final Path save = Paths.get(IJ.getDirectory("current"), title + ".txt");

					// Save file dialog
					final File f = IJFileChooser.saveFile(title, save.toFile(), "Text files", new String[]{"txt", "log"});
					if (f != null) {
						int value = JOptionPane.YES_OPTION;
						// saveFile does not ask about overwriting, so the question is asked here.
						// Any answer but Yes, including closing, skips writing.
						if (f.exists()) {
							value = JOptionPane.showConfirmDialog(null,
									f.getName() + " exists. Overwrite?", title, JOptionPane.YES_NO_OPTION,
									JOptionPane.QUESTION_MESSAGE);
						}
						if (value == JOptionPane.YES_OPTION) {

							// Write exception report
							final StringBuilder sb = new StringBuilder();
							sb.append("Exception in: ");
							sb.append(title);
							sb.append(System.lineSeparator());
							sb.append("Message: ");
							sb.append(e.getMessage());
							sb.append(System.lineSeparator());
							sb.append("Caused by: ");
							sb.append(e.getStackTrace()[0].toString());
							sb.append(System.lineSeparator());
							sb.append(System.lineSeparator());
							sb.append("Full stack trace:");
							sb.append(System.lineSeparator());
							sb.append(stackTraceWriter.toString());
							try {
								// CREATE with TRUNCATE_EXISTING replaces an existing file's
								// content instead of appending to it.
								Files.write(Paths.get(f.toURI()), sb.toString().getBytes(StandardCharsets.UTF_8),
										StandardOpenOption.CREATE, StandardOpenOption.TRUNCATE_EXISTING);
							} catch (final IOException ignored) {
								// report not saved: no need to notify
							}
						}
					}
				}
			}
		},

		IMAGEJ("imagej", "ImageJ", null, "Delegates logging to ImageJ") {

			@Override
			void info(final String title, final String message, final Path path) {
				IJ.log(title + " [info] " + message);
			}

			@Override
			void warning(final String title, final String message, final Path path) {
				IJ.log(title + " [warning] " + message);
			}

			@Override
			void error(final String title, final String message, final Path path) {
				IJ.error(title + " - Error", message);
			}

			@Override
			void error(final String ignored, final Exception e, final Path path) {
				// The title is not used; ImageJ reports the exception in its own way.
				IJ.handleException(e);
			}
		},

		/**
		 * Never opens dialogs. An exception is reduced to its class, first stack frame and
		 * message.
		 */
		SILENT("silent", "Silent", null, "Prints all messages to ImageJ's"
				+ "log window") {

			@Override
			void info(final String title, final String message, final Path path) {
				IJ.log(title + " [info] " + message);
			}

			@Override
			void warning(final String title, final String message, final Path path) {
				IJ.log(title + " [warning] " + message);
			}

			@Override
			void error(final String title, final String message, final Path path) {
				IJ.log(title + " [error] " + message);
			}

			@Override
			void error(final String title, final Exception e, final Path path) {
				IJ.log(title + " [error] " + e.getClass().getSimpleName() + " in "
						+ e.getStackTrace()[0].toString());
				IJ.log("      " + e.getMessage());
			}
		},

		/**
		 * The only mode with a parameter class: Path, the log file.
		 */
		FILE("file", "Log file", Path.class, "Writes all messages to a log file") {

			// Timestamps use a 24-hour clock to the second.
			private final DateTimeFormatter FORMATTER = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");

			@Override
			void info(final String title, final String message, final Path path) {
				write(format(title, "info", message), path);
			}

			@Override
			void warning(final String title, final String message, final Path path) {
				write(format(title, "warning", message), path);
			}

			@Override
			void error(final String title, String message, final Path path) {
				write(format(title, "error", message), path);
			}

			@SuppressWarnings("resource")
			@Override
			void error(final String title, final Exception e, final Path path) {
				final StringWriter stackTraceWriter = new StringWriter();
				e.printStackTrace(new PrintWriter(stackTraceWriter));
				// Exceptions are written as the full stack trace only, with no timestamp or title.
				write(stackTraceWriter.toString(), path);
			}

			// Builds one line, for example "<timestamp> MyPlugin [warning] low memory", ending
			// with the line separator.
			private String format(final String title, final String type, final String message) {
				final StringBuilder sb = new StringBuilder();
				sb.append(LocalDateTime.now().format(FORMATTER));
				sb.append(" ");
				sb.append(title);
				sb.append(" [");
				sb.append(type);
				sb.append("] ");
				sb.append(message);
				sb.append(System.lineSeparator());
				return sb.toString();
			}

			private void write(final String message, final Path path) {
				try {
					// APPEND without CREATE requires the file to exist already; setFileLogging
					// creates it. Failures are dropped so logging never throws into the caller.
					Files.write(path, message.getBytes(StandardCharsets.UTF_8), StandardOpenOption.APPEND);
				} catch (final Exception ignored) {
					// no need to notify
				}
			}
		},

		SYSTEM("system", "System", null, "Redirects all messages to"
				+ "System.out/System.err") {

			@Override
			void info(final String title, final String message, final Path path) {
				System.out.println(title + " [info] " + message);
			}

			@Override
			void warning(final String title, final String message, final Path path) {
				System.out.println(title + " [warning] " + message);
			}

			@Override
			void error(final String title, final String message, final Path path) {
				System.err.println(title + " [error] " + message);
			}

			@Override
			void error(final String title, final Exception e, final Path path) {
				System.err.println(title + " [error] " + e.getClass().getSimpleName() + " in "
						+ e.getStackTrace()[0].toString());
				e.printStackTrace();
			}
		};

		/** Command assigned to the recordable command. */
		final String command;

		/** Text label presented to the user in the dialog. */
		final String label;

		/** Text description presented to the user as tooltip. */
		final String description;

		/** The initiated type of the model field used for recording */
		final Class<?> parameterClass;

		Mode(final String command, final String label, final Class<?> parameterClass, final String description) {

			this.command = command;
			this.label = label;
			this.parameterClass = parameterClass;
			this.description = description;
		}

		@Override
		public String getCommand() {
			return command;
		}

		@Override
		public String getLabel() {
			return label;
		}

		@Override
		public Class<?> getParameterClass() {
			return parameterClass;
		}

		@Override
		public String getDescription() {
			return description;
		}

		/**
		 * Every method receives the log path, but only FILE uses it.
		 */
		abstract void info(final String title, final String message, final Path path);

		abstract void warning(final String title, final String message, final Path path);

		abstract void error(final String title, final String message, final Path path);

		abstract void error(final String title, final Exception e, final Path path);

	}

}
