/*
 * Builds a static table from ID3v1 genre numbers 0 through 147 to names, once, when the class
 * loads. Java runs the static block during class initialization, so both methods always see the
 * full table. toArray turns the table into an array indexed by number, and getGenreNames exposes
 * the names as a live view of the same map.
 */
package com.mivivia.music.util;

import java.util.Collection;
import java.util.HashMap;

/** 
 * Maps ID3v1 genre numbers to genre names.
 */
public final class Genres {
	/**
	 * A raw HashMap with Integer keys boxed from the int literals. With 148 entries it stays under
	 * the resize threshold for an initial capacity of 150, which is rounded up to 256 with a
	 * threshold of 192 at the default 0.75 load factor, so the table never rehashes.
	 */
	private static final HashMap genreNames = new HashMap(150);
	
	static {
		// Each put boxes the int key to Integer, matching the Integer that get(i) boxes in
		// toArray; a key of another type, such as Long, would never be found.
		genreNames.put(0, "Blues");
		genreNames.put(1, "Classic Rock");
		genreNames.put(2, "Country");
		genreNames.put(3, "Dance");
		genreNames.put(4, "Disco");
		genreNames.put(5, "Funk");
		genreNames.put(6, "Grunge");
		genreNames.put(7, "Hip-Hop");
		genreNames.put(8, "Jazz");
		genreNames.put(9, "Metal");
		genreNames.put(10, "New Age");
		genreNames.put(11, "Oldies");
		genreNames.put(12, "Other");
		genreNames.put(13, "Pop");
		genreNames.put(14, "R&B");
		genreNames.put(15, "Rap");
		genreNames.put(16, "Reggae");
		genreNames.put(17, "Rock");
		genreNames.put(18, "Techno");
		genreNames.put(19, "Industrial");
		genreNames.put(20, "Alternative");
		genreNames.put(21, "Ska");
		genreNames.put(22, "Death Metal");
		genreNames.put(23, "Pranks");
		genreNames.put(24, "Soundtrack");
		genreNames.put(25, "Euro-Techno");
		genreNames.put(26, "Ambient");
		genreNames.put(27, "Trip-Hop");
		genreNames.put(28, "Vocal");
		genreNames.put(29, "Jazz+Funk");
		genreNames.put(30, "Fusion");
		genreNames.put(31, "Trance");
		genreNames.put(32, "Classical");
		genreNames.put(33, "Instrumental");
		genreNames.put(34, "Acid");
		genreNames.put(35, "House");
		genreNames.put(36, "Game");
		genreNames.put(37, "Sound Clip");
		genreNames.put(38, "Gospel");
		genreNames.put(39, "Noise");
		genreNames.put(40, "AlternRock");
		genreNames.put(41, "Bass");
		genreNames.put(42, "Soul");
		genreNames.put(43, "Punk");
		genreNames.put(44, "Space");
		genreNames.put(45, "Meditative");
		genreNames.put(46, "Instrumental Pop");
		genreNames.put(47, "Instrumental Rock");
		genreNames.put(48, "Ethnic");
		genreNames.put(49, "Gothic");
		genreNames.put(50, "Darkwave");
		genreNames.put(51, "Techno-Industrial");
		genreNames.put(52, "Electronic");
		genreNames.put(53, "Pop-Folk");
		genreNames.put(54, "Eurodance");
		genreNames.put(55, "Dream");
		genreNames.put(56, "Southern Rock");
		genreNames.put(57, "Comedy");
		genreNames.put(58, "Cult");
		genreNames.put(59, "Gangsta");
		genreNames.put(60, "Top 40");
		genreNames.put(61, "Christian Rap");
		genreNames.put(62, "Pop/Funk");
		genreNames.put(63, "Jungle");
		genreNames.put(64, "Native American");
		genreNames.put(65, "Cabaret");
		genreNames.put(66, "New Wave");
		genreNames.put(67, "Psychadelic");
		genreNames.put(68, "Rave");
		genreNames.put(69, "Showtunes");
		genreNames.put(70, "Trailer");
		genreNames.put(71, "Lo-Fi");
		genreNames.put(72, "Tribal");
		genreNames.put(73, "Acid Punk");
		genreNames.put(74, "Acid Jazz");
		genreNames.put(75, "Polka");
		genreNames.put(76, "Retro");
		genreNames.put(77, "Musical");
		genreNames.put(78, "Rock & Roll");
		genreNames.put(79, "Hard Rock");
		genreNames.put(80, "Folk");
		genreNames.put(81, "Folk-Rock");
		genreNames.put(82, "National Folk");
		genreNames.put(83, "Swing");
		genreNames.put(84, "Fast Fusion");
		genreNames.put(85, "Bebob");
		genreNames.put(86, "Latin");
		genreNames.put(87, "Revival");
		genreNames.put(88, "Celtic");
		genreNames.put(89, "Bluegrass");
		genreNames.put(90, "Avantgarde");
		genreNames.put(91, "Gothic Rock");
		genreNames.put(92, "Progressive Rock");
		genreNames.put(93, "Psychedelic Rock");
		genreNames.put(94, "Symphonic Rock");
		genreNames.put(95, "Slow Rock");
		genreNames.put(96, "Big Band");
		genreNames.put(97, "Chorus");
		genreNames.put(98, "Easy Listening");
		genreNames.put(99, "Acoustic");
		genreNames.put(100, "Humour");
		genreNames.put(101, "Speech");
		genreNames.put(102, "Chanson");
		genreNames.put(103, "Opera");
		genreNames.put(104, "Chamber Music");
		genreNames.put(105, "Sonata");
		genreNames.put(106, "Symphony");
		genreNames.put(107, "Booty Bass");
		genreNames.put(108, "Primus");
		genreNames.put(109, "Porn Groove");
		genreNames.put(110, "Satire");
		genreNames.put(111, "Slow Jam");
		genreNames.put(112, "Club");
		genreNames.put(113, "Tango");
		genreNames.put(114, "Samba");
		genreNames.put(115, "Folklore");
		genreNames.put(116, "Ballad");
		genreNames.put(117, "Power Ballad");
		genreNames.put(118, "Rhythmic Soul");
		genreNames.put(119, "Freestyle");
		genreNames.put(120, "Duet");
		genreNames.put(121, "Punk Rock");
		genreNames.put(122, "Drum Solo");
		genreNames.put(123, "Acapella");
		genreNames.put(124, "Euro-House");
		genreNames.put(125, "Dance Hall");
		genreNames.put(126, "Goa");
		genreNames.put(127, "Drum & Bass");
		genreNames.put(128, "Club-House");
		genreNames.put(129, "Hardcore");
		genreNames.put(130, "Terror");
		genreNames.put(131, "Indie");
		genreNames.put(132, "BritPop");
		genreNames.put(133, "Negerpunk");
		genreNames.put(134, "Polsk Punk");
		genreNames.put(135, "Beat");
		genreNames.put(136, "Christian Gangsta Rap");
		genreNames.put(137, "Heavy Metal");
		genreNames.put(138, "Black Metal");
		genreNames.put(139, "Crossover");
		genreNames.put(140, "Contemporary Christian");
		genreNames.put(141, "Christian Rock");
		genreNames.put(142, "Merengue");
		genreNames.put(143, "Salsa");
		genreNames.put(144, "Thrash Metal");
		genreNames.put(145, "Anime");
		genreNames.put(146, "JPop");
		// The last key, 147, makes 148 entries, so toArray returns 148 names at indices 0 to 147.
		genreNames.put(147, "SynthPop");
	}
	
	/**
	 * The names in genre-number order, so that entry n is the name of ID3v1 genre n.
	 */
	public static String[] toArray() {
		// The array length is the entry count, which equals the highest key plus one only while
		// keys run from 0 without gaps; a gap would leave a null slot and drop the highest number.
		String[] names = new String[genreNames.size()];
		for (int i = 0; i < names.length; i++) {
			// get boxes i to an Integer equal to the stored key, so entry i is the name stored
			// under number i; for example, index 17 gives "Rock".
			names[i] = (String) genreNames.get(i);
		}
		return names;
	}
	
	/** 
	 * Returns a collection of all known genre names.
	 * 
	 * @return the collection of genre names
	 */
	public static Collection getGenreNames() {
		// values is backed by the map, so it iterates in the map's own order, which HashMap does
		// not promise to match genre order. Removing through it removes entries from the shared
		// static map for every caller.
		return genreNames.values();
	}
}
