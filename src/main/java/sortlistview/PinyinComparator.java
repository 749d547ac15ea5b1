package sortlistview;

import java.util.Comparator;

/**
 * Orders by letter with "#" last, then by the full pinyin of the name.
 */
public class PinyinComparator implements Comparator<SortModel> {
	private CharacterParser characterParser = CharacterParser.getInstance();

	public int compare(SortModel o1, SortModel o2) {
		if (!o1.getSortLetters().equals(o2.getSortLetters())) {
			if (o1.getSortLetters().equals("#"))
				return 1;
			if (o2.getSortLetters().equals("#"))
				return -1;
			return o1.getSortLetters().compareTo(o2.getSortLetters());
		}
		return characterParser.getSelling(o1.getName()).compareToIgnoreCase(characterParser.getSelling(o2.getName()));
	}
}
