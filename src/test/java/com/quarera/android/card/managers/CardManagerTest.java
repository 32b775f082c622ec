package com.quarera.android.card.managers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.Color;
import android.view.Gravity;

import com.quarera.android.AppTest;
import com.quarera.android.Quarera;
import com.quarera.android.card.model.card.Card;
import com.quarera.android.tools.SharedPreferencesManager;
import com.quarera.conf.Config;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The rules of the card templates the card tabs rest on: installing the assets into the
 * app's files, reading each card folder's card.data, skipping what can't be read, and the copy
 * refreshed after an app update.
 */
@RunWith(RobolectricTestRunner.class)
public class CardManagerTest extends AppTest {

	private static final String CARD_DATA = "{\"id\": \"%s\", \"celebration_id\": %s,"
			+ " \"images\": {\"x\": 10, \"y\": 20, \"width\": 45, \"height\": 60, \"rotation\": -5},"
			+ " \"texts\": {\"defaultText\": \"Hi\", \"x\": 60, \"y\": 35, \"width\": 35, \"height\": 30, \"color\": \"#FF0000\","
			+ " \"size\": 8.5, \"rotation\": 3, \"maxLines\": 2, \"alignment\": \"%s\","
			+ " \"underlined\": true, \"bold\": false, \"italic\": true, \"shadow\": false}}";

	private File cards;

	@Before
	public void setUp() {
		cards = new File(Quarera.getAppContext().getExternalFilesDir(null), "Cards");
		// the app's settings outlive a test (the stored version decides whether the cards are wiped)
		SharedPreferencesManager.setVersion(Config.VERSION);
	}

	@After
	public void tearDown() {
		SharedPreferencesManager.setVersion(Config.VERSION);
	}

	/** The bundled cards are installed and read; folders that can't be read are skipped. */
	@Test
	public void cardFoldersAreReadAndThoseThatCannotBeAreSkipped() throws IOException {
		folder("wedding/1", String.format(CARD_DATA, "wedding_1", "14", "left"), true);
		folder("wedding/2", String.format(CARD_DATA, "wedding_2", "\"fourteen\"", "right"), true);
		folder("wedding/3", String.format(CARD_DATA, "wedding_3", "14", "justify"), true);
		folder("wedding/no-thumb", String.format(CARD_DATA, "no_thumb", "14", "left"), false);
		folder("wedding/empty", "", true);
		folder("wedding/no-texts", "{\"id\": \"no_texts\", \"celebration_id\": 14, \"images\": {\"x\": 1, \"y\": 1, \"width\": 1, \"height\": 1, \"rotation\": 0}}", true);

		Map<String, Card> read = byId(CardManager.refreshCardList());
		assertEquals(7, read.size());
		assertTrue(read.keySet().containsAll(java.util.Arrays.asList("christmas_1", "christmas_2", "birthday_1", "birthday_2")));
		assertEquals(new File(cards, "christmas/1/background.png").getAbsolutePath(), read.get("christmas_1").getBackgroundPath());
		assertTrue(new File(read.get("birthday_2").getBackgroundThumbPath()).length() > 0);

		Card left = read.get("wedding_1");
		assertEquals(14, left.getCelebrationId());
		assertEquals(10, left.getImage().getX(), 0);
		assertEquals(60, left.getImage().getHeight(), 0);
		assertEquals(-5, left.getImage().getRotation(), 0);
		assertEquals(Gravity.LEFT, left.getText().getAlignment());
		assertEquals(Color.RED, left.getText().getColor());
		assertEquals(8.5, left.getText().getSize(), 0.0001);
		assertEquals(2, left.getText().getMaxLines());
		assertTrue(left.getText().isUnderlined() && left.getText().isItalic() && !left.getText().isBold());
		// a celebration id that is not a number is logged; the card keeps -1 and joins no celebration
		assertEquals(-1, read.get("wedding_2").getCelebrationId());
		assertEquals(Gravity.RIGHT, read.get("wedding_2").getText().getAlignment());
		assertEquals(Gravity.CENTER, read.get("wedding_3").getText().getAlignment());
	}

	/**
	 * Files already installed are kept as they are, until the app is updated from an older
	 * version: then the folder is installed again from the assets.
	 */
	@Test
	public void installedCardsAreKeptUntilAnUpdateInstallsThemAgain() throws IOException {
		CardManager.refreshCardList();
		File data = new File(cards, "birthday/1/card.data");
		String bundled = new String(Files.readAllBytes(data.toPath()), StandardCharsets.UTF_8);
		Files.write(data.toPath(), bundled.replace("\"birthday_1\"", "\"birthday_edited\"").getBytes(StandardCharsets.UTF_8));
		File extra = folder("wedding/1", String.format(CARD_DATA, "wedding_1", "14", "left"), true);

		assertTrue(byId(CardManager.refreshCardList()).containsKey("birthday_edited"));

		SharedPreferencesManager.setVersion(Config.VERSION - 1);
		Map<String, Card> updated = byId(CardManager.refreshCardList());
		assertTrue(updated.containsKey("birthday_1"));
		assertEquals(4, updated.size());
		assertFalse(extra.exists());
	}

	private File folder(String path, String cardData, boolean withThumb) throws IOException {
		File dir = new File(cards, path);
		dir.mkdirs();
		Files.write(new File(dir, "background.png").toPath(), new byte[] { 1 });
		if (withThumb) {
			Files.write(new File(dir, "background_thumb.jpg").toPath(), new byte[] { 1 });
		}
		Files.write(new File(dir, "card.data").toPath(), cardData.getBytes(StandardCharsets.UTF_8));
		return dir;
	}

	private static Map<String, Card> byId(List<Card> list) {
		Map<String, Card> result = new HashMap<String, Card>();
		for (Card card : list) {
			result.put(card.getId(), card);
		}
		return result;
	}
}
