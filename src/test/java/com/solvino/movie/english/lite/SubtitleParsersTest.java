/*
 * Runs each subtitle parser on files in the media folder and checks what it leaves in Comm.
 * timeTextArray holds start-millisecond and text pairs, where blank texts mark the end of a
 * caption, and clsList names the caption tracks. reset clears play data, fromList and the database
 * before and after each test, so no parse carries into the next. The error test feeds an SMI file
 * in a charset Java cannot decode, the same file to the SRT parser, and a cut-off JSON file, and
 * expects null, an IOException and no captions.
 */
package com.solvino.movie.english.lite;

import static org.junit.Assert.*;

import android.content.Intent;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;

import org.junit.*;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.*;

/** The four subtitle parsers as the player calls them, and their error paths. */
@RunWith(RobolectricTestRunner.class)
public class SubtitleParsersTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Before
	@After
	public void reset() {
		Comm.clearMoviePlayData();
		// fromList is zeroed along with the play data, since it is static too.
		Comm.fromList = 0;
		Comm.closeDatabase();
	}

	/** "time text|" per line. */
	static String lines(List<TimeText> list) {
		String s = "";
		for (TimeText t : list) s += t.time + " " + t.text + "|";
		return s;
	}

	static String media(String name) {
		return new File(Host.MEDIA, name).getAbsolutePath();
	}

	@Test
	public void twoClassSmiGivesTwoCaptionListsInThePlayer() {
		Host.setUp(Host.MEDIA, true);
		Comm.clearMoviePlayData(); // as the list sets Comm for the chosen video
		Comm.videoPath = media("Two Classes.mp4");
		Comm.lastVideoPos = 0;
		// The player parses the video's subtitle when started. The two-class file yields ENCC and
		// KRCC tracks, with the second kept in timeTextArray2.
		Host.startPlayer(MoviePlayActivity.class, new Intent(RuntimeEnvironment.getApplication(), MoviePlayActivity.class));
		assertEquals(Arrays.asList("ENCC", "KRCC"), Comm.clsList);
		assertEquals("0 |1200 Welcome to the morning class.|4000 Today we practise\nthree short questions.|"
				+ "8000 Where is the station?|12800 Could I have tea & toast, please?|17000 |", lines(Comm.timeTextArray));
		// The second track has its own blank at 11700, where the first track has none.
		assertEquals("0 |1200 아침 수업에 오신 것을 환영합니다.|4000 오늘은 짧은 질문\n세 가지를 연습합니다.|8000 역이 어디에 있나요?|"
				+ "11700 |13000 차와 토스트를 주시겠어요?|17000 |", lines(Comm.timeTextArray2));
		assertSame(Comm.timeTextArray, Comm.timeTextCur);
	}

	@Test
	public void srtDropsTagsAndEndsCuesWithMarkers() throws Exception {
		// Parsers put their results in Comm's static fields, so the return value is not used here.
		SrtToText.getConvertedList(media("Plain.srt"));
		assertEquals("1500 The kettle is on.|4150 Would you like milk in your tea?|"
				+ "7600 Just a little, thank you.\nIt is cold outside today.|11200 |13300 Then take the blue umbrella.|"
				+ "16200 See you this evening.|19500 |", lines(Comm.timeTextArray));
		assertEquals(Arrays.asList("SRT"), Comm.clsList);
	}

	@Test
	public void tedJsonAddsTheIntroAndBlanksInGaps() throws Exception {
		TedJsonToText.getConvertedList(media("Talk.ted"));
		// Each caption's start is offset by the intro duration, so the first English line begins
		// at 11820. Both languages share timeTextArray, 15 entries in all.
		assertEquals(11820, Comm.tedIntroDuration);
		assertEquals(Arrays.asList("English", "Korean"), Comm.clsList);
		assertEquals("100 |11820 I grew up in a town with one small library.|15220 It opened only on Saturdays.|"
				+ "18220 |18820 So every Saturday, I was the first in line.|22520 |23020 That line taught me to be patient.|26220 |"
				// the second language goes on from where the first ended: no blank before its first line
				+ "11820 저는 작은 도서관이 하나 있는 마을에서 자랐습니다.|", lines(Comm.timeTextArray.subList(0, 9)));
		assertEquals(15, Comm.timeTextArray.size());
	}

	@Test
	public void tedHtmlReadsAnchorsAndMultiLineCaptions() throws Exception {
		TedHtmlToText.getConvertedList(media("Lecture.html"));
		assertEquals("15300 Good afternoon, and thank you for coming.|18800 Every bridge has one job:|"
				+ "21500 to move a load from the deck|24400 down into the ground,\nwhere the earth can hold it.|"
				+ "29300 Let us begin with the simple beam.|", lines(Comm.timeTextArray));
		assertEquals(Arrays.asList("Lecture: How Bridges Carry Weight"), Comm.clsList);
	}

	@Test
	public void tedHtmlClosingTagStartingALineEndsTheCaption() throws Exception {
		// Anchor #0 gives 15300 and #900 gives 16200, so a constant 15300 is added to the anchor
		// value. A line starting with </a> ends the caption and keeps its trailing newline.
		TedHtmlToText.getConvertedList(write("c.html", "T\n<a href=\"#0\">One\ntwo\n</a>\n<a href=\"#900\">Three</a>\n".getBytes()));
		assertEquals("15300 One\ntwo\n|16200 Three|", lines(Comm.timeTextArray));
	}

	@Test
	public void smiQuotedOrLowercaseSyncKeepsItsTime() throws Exception {
		// Quoted, mixed-case and lowercase SYNC and P tags all parse, and &nbsp; becomes an
		// empty-text end marker.
		SmiToTextNew.getConvertedList(write("q.smi", ("<SYNC Start=\"1000\"><P Class=ENCC>One\n"
				+ "<sync start=2500 end=3000><p class=ENCC>Two\n<SYNC Start=4000><P Class=ENCC>&nbsp;\n").getBytes()));
		assertEquals("1000 One|2500 Two|4000 |", lines(Comm.timeTextArray));
	}

	@Test
	public void unreadableCharsetAndBadJsonGiveNoCaptions() throws Exception {
		// Hebrew in ISO-8859-8: ICU names it "ISO-8859-8-I", which Java does not know.
		String sami = "<SAMI><BODY>\n";
		for (int i = 1; i <= 6; i++) sami += "<SYNC Start=" + i * 1000 + "><P Class=HECC>שלום לכולם, זהו סרט קצר על החיים בעיר הגדולה.\n";
		String smi = write("he.smi", sami.getBytes("ISO-8859-8"));
		// The SMI parser returns null, the SRT parser throws IOException on the same bytes, and
		// the cut-off JSON returns null. None of them adds a caption.
		assertNull(SmiToTextNew.getConvertedList(smi));
		try {
			SrtToText.getConvertedList(smi);
			fail();
		} catch (IOException e) {
		}
		assertNull(TedJsonToText.getConvertedList(write("bad.ted", "{\"introDuration\": ".getBytes())));
		assertEquals(0, Comm.timeTextArray.size());
	}

	String write(String name, byte[] bytes) throws IOException {
		// Creates the file in the temporary folder and returns its path as a string, the form each
		// parser takes.
		return Files.write(tmp.newFile(name).toPath(), bytes).toString();
	}
}
