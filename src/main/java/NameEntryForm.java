/*
 * Form for entering a player name after a game. It holds the score to record; on OK it adds a name
 * and score entry to the menu's score table, saves the table, and returns the display to the menu
 * with music playing.
 */
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;

public class NameEntryForm extends Form implements CommandListener {
    TextField nameField;
    int score;
    boolean submitted = false;
    static final int COMMAND_OK = Command.OK;

    public NameEntryForm(int score) {
        super(BabesShuttleMidlet.TITLE);
        // Prefilled with the last name entered, limited to 10 characters of any kind.
        nameField = new TextField(BabesShuttleMidlet.LABEL_ENTER_NAME + ":",
                MenuCanvas.lastName, 10, TextField.ANY);
        this.score = score;
        append(nameField);
        addCommand(new Command("OK", COMMAND_OK, 1));
        setCommandListener(this);
    }

    /**
     * submitted makes repeated OK presses add the score only once. The name is stored lower-case
     * because the bitmap font has no capitals, while lastName keeps it as typed.
     */
    public void commandAction(Command command, Displayable displayable) {
        if (command.getCommandType() == COMMAND_OK) {
            if (submitted) {
                return;
            }

            submitted = true;
            BabesShuttleMidlet midlet = BabesShuttleMidlet.midlet;
            // The entry is inserted, then the table is sorted and saved, in that order, so the
            // saved table contains the new score.
            BabesShuttleMidlet.menuCanvas.insertScore(0,
                nameField.getString().toLowerCase(), score);
            BabesShuttleMidlet.menuCanvas.sortScores();
            BabesShuttleMidlet.menuCanvas.saveScores();
            MenuCanvas.lastName = nameField.getString();
            // The state is set before the menu becomes current, so the menu is in STATE_GAME_ENDED
            // when it is shown again.
            MenuCanvas.state = MenuCanvas.STATE_GAME_ENDED;
            BabesShuttleMidlet.soundPlayer.playMusic();
            Display.getDisplay(midlet).setCurrent(BabesShuttleMidlet.menuCanvas);
        }
    }
}
