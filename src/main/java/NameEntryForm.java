import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;

public class NameEntryForm extends Form implements CommandListener
{
   TextField nameField;
   int level;
   boolean flag;
   static final int okCommandType = 4;

   public NameEntryForm(int level)
   {
      super(ZeppelinAttack.appTitle);
      flag = false;
      nameField = new TextField(ZeppelinAttack.msgEnterName+":", ZeppelinCanvas.playerName, 10, 0);
      this.level = level;
      this.append(nameField);
      this.addCommand(new Command("OK", Command.OK, 1));
      this.setCommandListener(this);
      return;
   }

   public void commandAction(Command command, Displayable displayable)
   {
      // Type 4 matches Command.OK, the type of the only command this form adds.
      if (command.getCommandType() == 4)
      {
         // The flag makes the first OK press the only one that counts, so a repeated press cannot
         // add the same score twice.
         if(flag)
         {
            return;
         } else
         {
            flag = true;
            ZeppelinAttack midlet = ZeppelinAttack.instance;
            ZeppelinAttack.game.addScore(nameField.getString().toLowerCase(), level);
            ZeppelinAttack.game.sortScores();
            ZeppelinAttack.game.saveScores();
            // The name is kept in its original case as the default for next time, while the score
            // entry stores it lowercased.
            ZeppelinCanvas.playerName = nameField.getString();
            ZeppelinCanvas.state = ZeppelinCanvas.STATE_GAME_OVER;
            ZeppelinAttack.sounds.loadSoundA();
            Display.getDisplay(midlet).setCurrent(ZeppelinAttack.game);
            return;
         }
      }
   }
}
