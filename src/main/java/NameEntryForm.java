/*
 * Form shown after a game that asks for a player name, prefilled with the last one used. On the
 * first OK it stores the score in the game's high-score table, sorts and saves that table, and
 * remembers the name. It then puts the canvas into its game-over state, starts menu music and
 * makes the canvas current again.
 */
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;

public class NameEntryForm extends Form implements CommandListener
{
   TextField nameField;
   int score;
   boolean scoreAdded;
   /**
    * 4 is the value of Command.OK, the type the command added in the constructor uses.
    */
   static final int okCommandType = 4;

   public NameEntryForm(int score)
   {
      super(ZeppelinAttack.appTitle);
      scoreAdded = false;
      // The field accepts at most 10 characters, and constraint 0 is TextField.ANY.
      nameField = new TextField(ZeppelinAttack.msgEnterName+":", ZeppelinCanvas.playerName, 10, 0);
      this.score = score;
      this.append(nameField);
      this.addCommand(new Command("OK", Command.OK, 1));
      this.setCommandListener(this);
      return;
   }

   public void commandAction(Command command, Displayable displayable)
   {
      if (command.getCommandType() == Command.OK)
      {
         // scoreAdded makes the first OK press the only one that counts, so a repeated press cannot
         // add the same score twice.
         if(scoreAdded)
         {
            return;
         } else
         {
            scoreAdded = true;
            // The stored name is lowercased, since the bitmap font's fontChars holds only
            // lowercase letters, while playerName keeps the case as typed.
            ZeppelinAttack.game.addScore(nameField.getString().toLowerCase(), score);
            ZeppelinAttack.game.sortScores();
            ZeppelinAttack.game.saveScores();
            ZeppelinCanvas.playerName = nameField.getString();
            ZeppelinCanvas.state = ZeppelinCanvas.STATE_GAME_OVER;
            ZeppelinAttack.sounds.playMenuMusic();
            Display.getDisplay(ZeppelinAttack.instance).setCurrent(ZeppelinAttack.game);
            return;
         }
      }
   }
}
