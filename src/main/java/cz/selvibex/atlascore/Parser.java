/*
 * Reads one atlas category from an Android XML resource into DTO objects, and builds the group
 * list for that category in DataStore.Groups. parseXML walks the pull events. The item whose start
 * tag was seen last stays in a per-type local, so later child elements add their text to it, and
 * it is added to parsedData when its end tag appears. finishLoading then puts that same list into
 * the matching DataStore field, sorts it and the groups with the shared collator, and puts three
 * fixed groups at the front. The type, context and collator set in the constructor are used by
 * both steps.
 */
package cz.selvibex.atlascore;

import android.content.Context;
import android.content.res.XmlResourceParser;

import cz.selvibex.atlascore.data.ItemAmpDTO;
import cz.selvibex.atlascore.data.ItemBirdDTO;
import cz.selvibex.atlascore.data.ItemFishDTO;
import cz.selvibex.atlascore.data.ItemGroupDTO;
import cz.selvibex.atlascore.data.ItemMammalDTO;

import java.text.Collator;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * parsedData is never cleared, so calling parseXML again on the same instance appends to the same
 * list.
 */
public class Parser {
	/**
	 * Chooses which DTO class, favourites set and DataStore list are used, and which element name
	 * marks an item.
	 */
	private AtlasNum type;
	/**
	 * Null for any type that has no itemsTag entry; equalsIgnoreCase(null) returns false, so no
	 * item would then be created.
	 */
	private String tagNameItem;
	private Context context;
	/**
	 * Shared by every title comparison in finishLoading.
	 */
	private Collator collator;
	
	private static Map<AtlasNum, String> itemsTag = new HashMap<AtlasNum, String>() {{
		  put(AtlasNum.BIRDS, "bird");
		  put(AtlasNum.MAMMALS, "mammal");
		  put(AtlasNum.AMPHIBIANS, "amphibian");
		  put(AtlasNum.FISHES, "fish");
		}}; 

	/**
	 * Raw list so that one field can hold any of the DTO types; finishLoading casts it to the
	 * typed list.
	 */
	private List<Object> parsedData = new ArrayList<Object>();
	
	public Parser(AtlasNum _type, Context _context) {

		type = _type;
		context = _context;
		tagNameItem = itemsTag.get(_type);
		
		collator = Collator.getInstance(Locale.getDefault());
		// At primary strength, letters that differ only by accent or case compare as equal, so for
		// example a title starting with "Č" sorts beside one starting with "C".
		collator.setStrength(Collator.PRIMARY);
	}
	
	/**
	 * The parser is read until END_DOCUMENT or until the first exception, and finishLoading runs
	 * in both cases.
	 */
	public void parseXML(XmlResourceParser parser) {
		int event;
		try
		{
			event = parser.getEventType();

			// These keep their values across loop passes, so child elements that come after an
			// item's start tag fill in that item. Only the one that matches type is ever set.
			ItemBirdDTO bird = null;
			ItemMammalDTO mammal = null;
			ItemAmpDTO amp = null;
			ItemFishDTO fish = null;
			
			while (event != XmlPullParser.END_DOCUMENT)
			{
				String name = null;
				switch (event)
				{
				case XmlPullParser.START_DOCUMENT:
					break;
					
				case XmlPullParser.START_TAG:
					name = parser.getName();
					
					// The item element's own attributes hold the names and ids, and its child
					// elements hold the longer texts.
					if (name.equalsIgnoreCase(tagNameItem)) {
						
						// If id is missing or not a number, parseInt throws; the outer catch ends
						// parsing, and this item is never added.
						int id = Integer.parseInt(parser.getAttributeValue(null, "id"));
						String tmpName = parser.getAttributeValue(null, "czech");
						// The *Small fields hold a lowercased copy with the accents removed, next
						// to each display string.
						String tmpNameSmall = Utils.removeAccents(tmpName).toLowerCase(Locale.getDefault()); 		
						String tmpNameLatin = parser.getAttributeValue(null, "latin");
						String tmpNameLatinSmall = Utils.removeAccents(tmpNameLatin).toLowerCase(Locale.getDefault()); 
						String author = parser.getAttributeValue(null, "author");
						String genus = parser.getAttributeValue(null, "genus");
						String genusSmall = Utils.removeAccents(genus).toLowerCase(Locale.getDefault());
						
						// If genusId is missing it becomes 0, and that item then falls into group
						// 0.
						String strGenusId = parser.getAttributeValue(null, "genusId");
						if (strGenusId == null) {
							strGenusId = "0";
						}
						int genusId = Integer.parseInt(strGenusId);
						
						int groupId = 0;
						String groupTitle = "";
						boolean groupExists = false;
						
						// Birds are grouped by biotope, and the other types by genus; groupId and
						// groupTitle take whichever one applies.
						switch (type) {
						
						case BIRDS:
							
							groupExists = false;
							
							bird = new ItemBirdDTO();

							bird.Id = id;
							bird.Title = tmpName;
							bird.TitleSmall = tmpNameSmall;
							bird.TitleLatin = tmpNameLatin;
							bird.TitleLatinSmall = tmpNameLatinSmall;
							bird.Author = author;
							bird.Genus = genus;
							bird.GenusSmall = genusSmall;
							bird.Biotope = parser.getAttributeValue(null, "biotope");
							bird.BiotopeSmall = Utils.removeAccents(bird.Biotope).toLowerCase(Locale.getDefault());
							
							String tmpAtr = parser.getAttributeValue(null, "biotopeId");
							if (tmpAtr == null) {
								tmpAtr = "0";
							}
							
							bird.BiotopeId = Integer.parseInt(tmpAtr);
							
							tmpAtr = parser.getAttributeValue(null, "showTextVoice");
							if (tmpAtr == null) {
								tmpAtr = "false";
							}
							
							bird.ShowTextVoice = Boolean.parseBoolean(tmpAtr);
							
							bird.IsFavourite = DataStore.FavBirds.contains(id);
							
							
							// getIdentifier returns 0 when no drawable has that name. The names
							// are built with %03d; for example, id 7 gives "thumb_sil007",
							// "thumb_sil007_young" and "thumb_sil007_female". The bird has a
							// silhouette if any one of the three exists.
							if ( 
								context.getResources().getIdentifier(String.format("thumb_sil%03d", bird.Id), "drawable", context.getPackageName()) == 0 &&
								context.getResources().getIdentifier(String.format("thumb_sil%03d_young", bird.Id), "drawable", context.getPackageName()) == 0 &&
								context.getResources().getIdentifier(String.format("thumb_sil%03d_female", bird.Id), "drawable", context.getPackageName()) == 0 
								) {
								bird.HasSilhouette = false; 
							}
							else {
								bird.HasSilhouette = true;
								// Any of these three ids can still be 0 when only some variants
								// exist.
								bird.SilSource = context.getResources().getIdentifier(String.format("thumb_sil%03d", bird.Id), "drawable", context.getPackageName());
								bird.SilYoungSource = context.getResources().getIdentifier(String.format("thumb_sil%03d_young", bird.Id), "drawable", context.getPackageName());
								bird.SilFemaleSource = context.getResources().getIdentifier(String.format("thumb_sil%03d_female", bird.Id), "drawable", context.getPackageName());
							}
							
							
							// ThumbSource is 0 if no drawable named "thumb" plus the three-digit
							// id exists.
							bird.ThumbSource = context.getResources().getIdentifier(String.format("thumb%03d", bird.Id), "drawable", context.getPackageName());
							bird.setBackgroundColor();

							groupId = bird.BiotopeId;
							groupTitle = bird.Biotope;

							break;
						
						case MAMMALS:
							
							groupExists = false;
							
							mammal = new ItemMammalDTO();
							
							mammal.Id = id;
							mammal.Title = tmpName;
							mammal.TitleSmall = tmpNameSmall;
							mammal.TitleLatin = tmpNameLatin;
							mammal.TitleLatinSmall = tmpNameLatinSmall;
							mammal.Author = author;
							mammal.Genus = genus;
							mammal.GenusSmall = genusSmall;
							mammal.GenusId = genusId;

							mammal.IsFavourite = DataStore.FavMammals.contains(id);

							// Only mammals read a family attribute.
							mammal.Family = parser.getAttributeValue(null, "family");
							mammal.FamilySmall = Utils.removeAccents(mammal.Family).toLowerCase(Locale.getDefault());
							
							mammal.ThumbSource = context.getResources().getIdentifier(String.format("thumb%03d", id), "drawable", context.getPackageName());
							mammal.setBackgroundColor();

							groupId = mammal.GenusId;
							groupTitle = mammal.Genus;
							
							break;
						
						case AMPHIBIANS:
							
							groupExists = false;
							
							amp = new ItemAmpDTO();
							
							amp.Id = id;
							amp.Title = tmpName;
							amp.TitleSmall = tmpNameSmall;
							amp.TitleLatin = tmpNameLatin;
							amp.TitleLatinSmall = tmpNameLatinSmall;
							amp.Author = author;
							amp.Genus = genus;
							amp.GenusSmall = genusSmall;
							amp.GenusId = genusId;
							
							amp.IsFavourite = DataStore.FavAmp.contains(id);
							
							amp.ThumbSource = context.getResources().getIdentifier(String.format("thumb%03d", id), "drawable", context.getPackageName());
							amp.setBackgroundColor();

							groupId = amp.GenusId;
							groupTitle = amp.Genus;
							
							break;
						
						case FISHES:
							
							groupExists = false;
							
							fish = new ItemFishDTO();
							
							fish.Id = id;
							fish.Title = tmpName;
							fish.TitleSmall = tmpNameSmall;
							fish.TitleLatin = tmpNameLatin;
							fish.TitleLatinSmall = tmpNameLatinSmall;
							fish.Author = author;
							fish.Genus = genus;
							fish.GenusSmall = genusSmall;
							fish.GenusId = genusId;
							
							fish.IsFavourite = DataStore.FavFishes.contains(id);

							fish.ThumbSource = context.getResources().getIdentifier(String.format("thumb%03d", id), "drawable", context.getPackageName());
							fish.setBackgroundColor();

							groupId = fish.GenusId;
							groupTitle = fish.Genus;
							
							break;
						}
						
						// A group is identified by its id together with its atlas type, so for
						// example genus 3 of mammals and biotope 3 of birds are two separate
						// entries; the linear scan adds each one only once.
						for (ItemGroupDTO item : DataStore.Groups) {
							if ((item.Id == groupId) && (item.AtlasType == type)) {
								groupExists = true;
								break;
							}
						}
						
						if (!groupExists) {
							DataStore.Groups.add(new ItemGroupDTO(groupId, groupTitle, type));
						}

					}
					else if (name.equalsIgnoreCase("value")) {
						
						try {
							// nextText returns an element's text and leaves the parser on its end
							// tag. It throws XmlPullParserException if the element holds child
							// elements, and then this field is left as it was. Both "value" and
							// "description" write DescValue, so whichever comes later wins.
							String text = parser.nextText();
							
							switch (type) {
							case BIRDS:
								bird.DescValue = text;
								break;
							case MAMMALS:
								mammal.DescValue = text;
								break;
							case AMPHIBIANS:
								amp.DescValue = text;
								break;
							case FISHES:
								fish.DescValue = text;
								break;
							default:
								break;
							}
							
						} catch (XmlPullParserException e) {
						}
					}
					else if (name.equalsIgnoreCase("description")) {
						
						try {
							String text = parser.nextText();
							
							switch (type) {
							case BIRDS:
								bird.DescValue = text;
								break;
							case MAMMALS:
								mammal.DescValue = text;
								break;
							case AMPHIBIANS:
								amp.DescValue = text;
								break;
							case FISHES:
								fish.DescValue = text;
								break;
							default:
								break;
							}
						} catch (XmlPullParserException e) {
							
							// When nextText fails, the parser moves one event forward and takes
							// the text found there, which is the first run of text inside the
							// description. If that event is a start tag, getText gives null.
							parser.next();
							String text = parser.getText();
							switch (type) {
							case BIRDS:
								bird.DescValue = text;
								break;
							case MAMMALS:
								mammal.DescValue = text;
								break;
							case AMPHIBIANS:
								amp.DescValue = text;
								break;
							case FISHES:
								fish.DescValue = text;
								break;
							default:
								break;
							}
						}
						
					}
					else if (name.equalsIgnoreCase("biotope")) {
						
						try {
							String text = parser.nextText();
							
							switch (type) {
							case BIRDS:
								bird.DescBiotope = text;
								break;
							case MAMMALS:
								mammal.DescBiotope = text;
								break;
							case AMPHIBIANS:
								amp.DescBiotope = text;
								break;
							case FISHES:
								fish.DescBiotope = text;
								break;
							default:
								break;
							}
							
						} catch (XmlPullParserException e) {
						}

					}
					else if (name.equalsIgnoreCase("food")) {
						
						try {
							String text = parser.nextText();
							
							switch (type) {
							case BIRDS:
								bird.DescFood = text;
								break;
							case MAMMALS:
								mammal.DescFood = text;
								break;
							case AMPHIBIANS:
								amp.DescFood = text;
								break;
							case FISHES:
								fish.DescFood = text;
								break;
							default:
								break;
							}
							
						} catch (XmlPullParserException e) {
						}

					}
					else if (name.equalsIgnoreCase("reproduction")) {
						
						try {
							String text = parser.nextText();
							
							switch (type) {
							case BIRDS:
								bird.DescReproduction = text;
								break;
							case MAMMALS:
								mammal.DescReproduction = text;
								break;
							case AMPHIBIANS:
								amp.DescReproduction = text;
								break;
							case FISHES:
								fish.DescReproduction = text;
								break;
							default:
								break;
							}
							
						} catch (XmlPullParserException e) {
						}

					}
					else if (name.equalsIgnoreCase("interest")) {
						
						// Fishes have no case here, so their interest text is read and dropped.
						try {
							String text = parser.nextText();
							
							switch (type) {
							case BIRDS:
								bird.DescInterest = text;
								break;
							case MAMMALS:
								mammal.DescInterest = text;
								break;
							case AMPHIBIANS:
								amp.DescInterest = text;
								break;
							default:
								break;
							}
							
						} catch (XmlPullParserException e) {
						}

					}
	
					break;
					
				case XmlPullParser.END_TAG:
					name = parser.getName();
					// The current object is added only at its closing tag. A child element that
					// appears before any item start tag would find its local still null, and the
					// outer catch would end parsing.
					if (name.equalsIgnoreCase(tagNameItem)){
						switch (type) {
						case BIRDS:
							if (bird != null)
								parsedData.add(bird);
							break;
						case MAMMALS:
							if (mammal != null)
								parsedData.add(mammal);
							break;
						case AMPHIBIANS:
							if (amp != null)
								parsedData.add(amp);
							break;
						case FISHES:
							if (fish != null)
								parsedData.add(fish);
							break;
						default:
							break;
						}
					}
					break;
				}
				
				// After nextText the parser rests on the child's end tag, so this call moves past
				// it without it being handled as an item end.
				event = parser.next();
			}
		}
		catch (Exception e) {
			// parsing stops here; whatever was read so far is kept
		}
		
		// This runs even when parsing stopped early, so only the items read up to the failure are
		// published.
		finishLoading(type);
	}

	
	/**
	 * Publishes the parsed list for _type, sorts it, and rebuilds the order of the group list. The
	 * cast in each case assumes that parsedData holds only DTOs of _type.
	 */
	private void finishLoading(AtlasNum _type) {
		
		switch (_type) {
		case BIRDS:
			// This is the same list object as parsedData, not a copy, so later adds to either
			// one show in both.
			DataStore.ListBirds = (List<ItemBirdDTO>) (List<?>) parsedData;
			// Sorts in place by Title using the primary-strength collator; the list is shared with
			// parsedData, so parsedData is reordered as well.
			Collections.sort(DataStore.ListBirds, new Comparator<ItemBirdDTO>() {
				@Override
				public int compare(ItemBirdDTO o1, ItemBirdDTO o2) {
					return collator.compare(o1.Title, o2.Title); 
				}
			});
			break;
		case MAMMALS:
			DataStore.ListMammals = (List<ItemMammalDTO>) (List<?>) parsedData;
			Collections.sort(DataStore.ListMammals, new Comparator<ItemMammalDTO>() {
				@Override
				public int compare(ItemMammalDTO o1, ItemMammalDTO o2) {
					return collator.compare(o1.Title, o2.Title); 
				}
			});
			break;
		case AMPHIBIANS:
			DataStore.ListAmp = (List<ItemAmpDTO>) (List<?>) parsedData;
			Collections.sort(DataStore.ListAmp, new Comparator<ItemAmpDTO>() {
				@Override
				public int compare(ItemAmpDTO o1, ItemAmpDTO o2) {
					return collator.compare(o1.Title, o2.Title); 
				}
			});
			break;
		case FISHES:
			DataStore.ListFishes = (List<ItemFishDTO>) (List<?>) parsedData;
			Collections.sort(DataStore.ListFishes, new Comparator<ItemFishDTO>() {
				@Override
				public int compare(ItemFishDTO o1, ItemFishDTO o2) {
					return collator.compare(o1.Title, o2.Title); 
				}
			});
			break;
			
		default:
			break;
			
		}
		
		//serad podle taypu
		Collections.sort(DataStore.Groups, new Comparator<ItemGroupDTO>() {
			@Override
			public int compare(ItemGroupDTO o1, ItemGroupDTO o2) {
				// Enum compareTo orders by declaration order, so the groups of all atlas types
				// stay in blocks, and each block is sorted by title.
				if (o1.AtlasType != o2.AtlasType) return o1.AtlasType.compareTo(o2.AtlasType);
				return collator.compare(o1.Title, o2.Title); 
			}
		});
		
		// These three fixed groups have ids 0, -1 and -2. They are inserted after the sort, so
		// they stay in the first three places whatever their titles. They skip the existence check
		// used in parseXML, so each call adds three more. Id 0 is also the id of an item group
		// whose genusId or biotopeId was missing.
		DataStore.Groups.add(0, new ItemGroupDTO(0, context.getString(R.string.all), _type));
		DataStore.Groups.add(1, new ItemGroupDTO(-1, context.getString(R.string.favourite), _type));
		DataStore.Groups.add(2, new ItemGroupDTO(-2, context.getString(R.string.observation), _type));
	}
}
