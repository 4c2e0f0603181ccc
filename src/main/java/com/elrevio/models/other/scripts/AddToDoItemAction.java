package com.elrevio.models.other.scripts;

import android.app.Activity;
import android.text.TextUtils;
import android.view.View;

import com.elrevio.binder.annotations.ESModuleElementType;
import com.elrevio.binder.annotations.ESRegisterComponent;
import com.elrevio.models.other.ToDoItem;
import com.elrevio.util.Util;

import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

@ESRegisterComponent(componentType = ESModuleElementType.ACTION)
public class AddToDoItemAction extends ESAction { 
	private static final String TODO_ADD = "todo_add";
	
	@Override
	public String getType() {
		return TODO_ADD;
	}

	@Override
	public boolean exec(Activity context, View v) {
		String actionText = getText();
		String pattern = getPattern();
		ArrayList<String> itemNames = getItemNamesWithText(actionText, pattern);
		
		for (String itemName : itemNames) {
			itemName = itemName.trim();
			if (itemName.length() > 0) {		
				ToDoItem toDoItem = new ToDoItem();		
				toDoItem.setName(itemName);
				// The tag is read again through expandKey for each item saved.
				toDoItem.setTag(getTag());
				toDoItem.save();
			}
		}
		return true;
	}

    private String getText() {
        return Util.blankIfNull(expandKey("text"));
    }


    private String getTag() {
        return Util.blankIfNull(expandKey("tag"));
    }

    private String getPattern() {
        return Util.blankIfNull(expandKey("pattern"));
    }

    private ArrayList<String> getItemNamesWithText(String text, String regex) {
        ArrayList<String> itemNames = new ArrayList<String>();
        if (TextUtils.isEmpty(regex)) {
            itemNames.add(text);
        } else {
            // Try to match item using regex
            Pattern itemPattern = Pattern.compile(regex);
            Matcher m = itemPattern.matcher(text);
            // The pattern needs at least one capturing group, or group(1) throws. A group that
            // took no part gives null, which trim in exec rejects. E.g. pattern ([^,]+) on "milk,
            // eggs" yields "milk" and " eggs", and trimming gives "eggs".
            while (m.find()) {
                itemNames.add(m.group(1));
            }
        }
        return itemNames;
    }

}
