/*
 * A MIDP Form that asks for a player name and inserts the stored score into the MIDlet's
 * high-score table. The constructor builds the form with a text field and cancel and OK commands,
 * and shows it right away. commandAction clears the field on cancel. On OK it checks the name,
 * calls saveScore, opens the "HighScore" page and hands the display back to the game canvas.
 * showNameForm shows the same form again.
 */
package com.studio.startv;

import com.al.bpgamedev.GameCanvas;
import com.al.bpgamedev.GameMIDlet;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;

/**
 * 名字输入界面
 */
public final class NameEntryForm implements CommandListener {
    GameCanvas engine;

    GameMIDlet midlet;

    Form form;

    TextField nameField;

    /** 清除命令 */
    Command clearCommand;

    /** 确认命令 */
    Command okCommand;
    
    private int score;

    public NameEntryForm(GameCanvas engine, GameMIDlet midlet, int score) 
    {
        this.engine = engine;
        this.midlet = midlet;
        this.score = score;
        form = new Form(StarTVCanvas.highScoreTitle);
        // The field accepts at most five characters of any kind.
        nameField = new TextField(StarTVCanvas.nameLabel, null, 5, TextField.ANY);
        
		clearCommand = new Command(StarTVCanvas.noLabel, Command.CANCEL, 0);
		okCommand = new Command(StarTVCanvas.yesLabel, Command.OK, 0);

        form.append(nameField);
        form.addCommand(clearCommand);
        form.addCommand(okCommand);
        
        form.setCommandListener(this);
        
        Display.getDisplay(midlet).setCurrent(form);
    }

    public final void commandAction(Command command, Displayable displayable) 
    {
		if(command.getCommandType() == Command.CANCEL)
		{
			nameField.setString("");
		}else if(command.getCommandType() == Command.OK)
		{
            // A name is rejected if, after trimming, it is empty, equals "null" in any letter
            // case, contains a space, or is longer than five characters. On rejection the form
            // stays on screen without any message.
            if (nameField.getString().trim().equals("") || nameField.getString().trim().toLowerCase().equals("null") || nameField.getString().trim().indexOf(" ") >= 0 || nameField.getString().trim().length() > 5) 
            {
                // 名字无效时不做处理
            } else 
            {
                // The untrimmed text is stored, so leading or trailing spaces are kept.
                saveScore(nameField.getString());
                com.al.bpgamedev.util.Command highScores = new com.al.bpgamedev.util.Command(1, "HighScore", Integer.toString(0).getBytes(), null);
                ((StarTVCanvas)engine).switchScreen(highScores, null, engine);
                Display.getDisplay(midlet).setCurrent(midlet.getCanvas());
            }
		}
    }

    public final void saveScore(String name) 
    {
        int[] scores = ((StarTVMIDlet)midlet).getScores();
		String[] names = ((StarTVMIDlet)midlet).getNames();
        for (int i = 0; i < scores.length; i++) 
        {
        	// The table is assumed to be in descending order, and the score goes in at the first
        	// entry that is strictly lower. Example: scores {90,70,50,30,10} and score 60 give
        	// {90,70,60,50,30}; 10 drops off the end. A score that ties an entry goes after it,
        	// and one no higher than every entry changes nothing.
        	if(scores[i] < score)
        	{
                for (int j = scores.length - 1; j > i; j--) 
                {
                    scores[j] = scores[j - 1];
                    names[j] = names[j - 1];
                }
				scores[i] = score;
				names[i] = name;
				break;
        	}
        }
		((StarTVMIDlet)midlet).setScores(scores);
		((StarTVMIDlet)midlet).setNames(names);
    }

    public final void showNameForm() 
    {
        Display.getDisplay(midlet).setCurrent(form);
    }
}
