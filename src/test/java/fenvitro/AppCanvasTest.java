package fenvitro;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;
import javax.sound.sampled.Clip;

import org.junit.Before;
import org.junit.Test;
import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.Headless;
import org.microemu.device.DeviceFactory;
import org.microemu.device.j2se.J2SEDevice;
import org.microemu.device.j2se.J2SEDeviceDisplay;
import org.microemu.util.MemoryRecordStoreManager;

// Drives the real game: MicroEmulator starts fenvitro.AApp headless (record stores in memory),
// keys and commands go through its DisplayAccess, state is read from AppCanvas's fields.
public class AppCanvasTest {
	// the emulator's default phone, which also tells how long it was asked to vibrate
	public static class Phone extends J2SEDevice {
		static int vibrated;

		public boolean vibrate(int duration) {
			vibrated = duration;
			return true;
		}
	}

	private static final int MENU = 1, PLAY = 2, STAGE_CLEAN = 4, GAME_DEAD = 5, HELP = 8;
	// the placeholder images are plain colours: combined.png white, help1.png dark red, game_cm.png grey
	private static final int WHITE = 0xffffff, HELP_RED = 0x800000, STRIP_GREY = 0x808080;

	private static DisplayAccess da;
	private static Thread eventThread;
	private static Canvas canvas;

	// each test starts AApp anew, as the phone does once the MIDlet before it has ended
	@Before
	public void start() throws Exception {
		// The first test boots the emulator; later ones end the running MIDlet and wait for its
		// event thread to stop before starting AApp again, so two displays never run at once.
		if (MIDletBridge.getMicroEmulator() == null) {
			Headless.main(new String[] { "-d", Phone.class.getName(), "fenvitro.AApp" });
		} else {
			MIDletBridge.getMIDletAccess().destroyApp(true);
			eventThread.join();
			((Common) MIDletBridge.getMicroEmulator()).initMIDlet(true);
		}
		settle();
		canvas = (Canvas) da.getCurrent();
	}

	// waits until the current MIDlet's event thread has handled what was sent before, and painted
	private void settle() throws InterruptedException {
		// A restarted MIDlet has a new DisplayAccess, so it is fetched again on every call.
		da = MIDletBridge.getMIDletAccess().getDisplayAccess();
		CountDownLatch done = new CountDownLatch(1);
		// This runs only after the events queued before it, so the latch opening means they were
		// handled; it also records the thread that start() and the quit test join.
		da.getDisplay().callSerially(() -> {
			eventThread = Thread.currentThread();
			done.countDown();
		});
		assertTrue(done.await(10, TimeUnit.SECONDS));
		// Flushes pending paints so pixel() reads the state just reached.
		da.serviceRepaints();
	}

	private void press(int... gameActions) throws InterruptedException {
		for (int action : gameActions) {
			da.keyPressed(canvas.getKeyCode(action));
		}
		settle();
	}

	// a soft key's command, delivered on the event thread like the keys
	private void command(String name) throws Exception {
		Command command = (Command) get(name);
		// Going through callSerially keeps commandAction on the event thread, in order with the
		// queued keys.
		da.getDisplay().callSerially(() -> da.commandAction(command, canvas));
		settle();
	}

	private Field field(Class<?> owner, String name) throws NoSuchFieldException {
		Field f = owner.getDeclaredField(name);
		f.setAccessible(true);
		return f;
	}

	private Object get(String name) throws Exception {
		// The game keeps its state in static fields, hence the null receiver.
		return field(canvas.getClass(), name).get(null);
	}

	private int num(String name) throws Exception {
		// Going through Number lets this read a field of any integral type.
		return ((Number) get(name)).intValue();
	}

	private void set(String name, Object value) throws Exception {
		field(canvas.getClass(), name).set(null, value);
	}

	private void cursor(int x, int y) throws Exception {
		set("nCursorX", x);
		set("nCursorY", y);
	}

	// the board in play, filled with one value (-1: empty) or, for -2, two colours where no neighbours match
	private int[][] board(int fill) throws Exception {
		int[][] map = (int[][]) get("anMap");
		for (int i = 0; i < 10; i++) {
			for (int j = 0; j < 10; j++) {
				// (i + j) % 2 gives a checkerboard of colours 0 and 1, so every block stands
				// alone.
				map[i][j] = fill == -2 ? (i + j) % 2 : fill;
			}
		}
		return map;
	}

	private int[][] copy(int[][] map) {
		int[][] copy = new int[10][];
		for (int i = 0; i < 10; i++) {
			copy[i] = map[i].clone();
		}
		return copy;
	}

	// the colour that the headless screen shows at a point of the game's 176x200 area
	private int pixel(int x, int y) {
		J2SEDeviceDisplay display = (J2SEDeviceDisplay) DeviceFactory.getDevice().getDeviceDisplay();
		// The game's 176x200 area is centred vertically on the canvas, so a canvas 220 high puts
		// the area's top 10 pixels below the paintable's top.
		int top = display.getDisplayPaintable().y + (canvas.getHeight() - 200) / 2;
		int[] rgb = new int[1];
		display.getDisplayImage().getRGB(rgb, 0, 1, x, top + y, 1, 1);
		return rgb[0] & 0xffffff;
	}

	// a number in record 1 of the game's record store: 0 the high score, 2 the stage
	private int savedInt(int index) throws Exception {
		// The record starts with a boolean, followed by ints; index counts the ints to skip.
		RecordStore store = RecordStore.openRecordStore("fenvitro", false);
		DataInputStream in = new DataInputStream(new ByteArrayInputStream(store.getRecord(1)));
		store.closeRecordStore();
		in.readBoolean();
		for (int i = 0; i < index; i++) {
			in.readInt();
		}
		return in.readInt();
	}

	private void newGame() throws Exception {
		press(Canvas.DOWN, Canvas.FIRE);
		assertEquals(PLAY, num("nScreen"));
	}

	@Test
	public void firstStartWritesARecordAndShowsTheMenuWithTheScrollingStrip() throws Exception {
		((MemoryRecordStoreManager) MIDletBridge.getRecordStoreManager()).deleteStores();
		start();
		assertEquals("fenvitro.AppCanvas", canvas.getClass().getName());
		assertEquals(MENU, num("nScreen"));
		assertEquals("确定", ((Command) get("okCommand")).getLabel());
		assertEquals(0, savedInt(0));
		assertEquals(WHITE, pixel(90, 185)); // the high score's digits
		// Gives the strip time to scroll into view.
		Thread.sleep(300);
		assertEquals(STRIP_GREY, pixel(90, 50));
	}

	@Test
	public void menuBarMovesBetweenTheItemsAndStopsAtBothEnds() throws Exception {
		press(Canvas.UP);
		assertEquals(0, num("nMenuPos"));
		press(Canvas.DOWN, Canvas.DOWN, Canvas.DOWN);
		assertEquals(2, num("nMenuPos"));
		assertEquals(WHITE, pixel(40, 145));
		assertNotEquals(WHITE, pixel(40, 100));
		press(Canvas.UP);
		assertEquals(1, num("nMenuPos"));
		assertEquals(MENU, num("nScreen"));
	}

	@Test
	public void newGameDealsStageOneAndStopsTheStrip() throws Exception {
		set("nScore", 500);
		newGame();
		assertEquals(0, num("nScore"));
		assertEquals(1, num("nStage"));
		assertEquals(3, num("nBomb"));
		assertEquals(0, num("nCursorX") + num("nCursorY"));
		int[] count = new int[3];
		for (int[] column : (int[][]) get("anMap")) {
			for (int block : column) {
				count[block]++;
			}
		}
		for (int n : count) {
			// All three colours are dealt, none on more than 34 of the 100 cells.
			assertTrue(n > 0 && n <= 34);
		}
		assertFalse((Boolean) get("bActive"));
		Thread.sleep(200);
		assertEquals(WHITE, pixel(90, 50)); // a block where the strip was
	}

	@Test
	public void continueGoesOnWithTheGameSavedBeforeARestart() throws Exception {
		newGame();
		set("nHighScore", 777);
		press(Canvas.RIGHT, Canvas.DOWN, Canvas.DOWN);
		da.keyPressed(Canvas.KEY_NUM5); // a move saves the game
		settle();
		int[][] map = copy((int[][]) get("anMap"));
		int score = num("nScore"), bombs = num("nBomb");
		start();
		assertEquals(777, num("nHighScore"));
		press(Canvas.FIRE);
		assertEquals(PLAY, num("nScreen"));
		assertArrayEquals(map, (int[][]) get("anMap"));
		assertEquals(score, num("nScore"));
		assertEquals(bombs, num("nBomb"));
		assertEquals(1, num("nStage"));
		assertEquals(1, num("nCursorX"));
		assertEquals(2, num("nCursorY"));
	}

	@Test
	public void quitSavesTheGameAndEndsTheMidlet() throws Exception {
		newGame();
		press(Canvas.RIGHT);
		command("menuCommand"); // 菜单
		press(Canvas.DOWN, Canvas.DOWN);
		da.keyPressed(canvas.getKeyCode(Canvas.FIRE));
		// No settle() here: once the display stops, callSerially would never run.
		eventThread.join(); // the MIDlet has ended and its display has stopped
		assertEquals("org.microemu.app.launcher.Launcher", MIDletBridge.getCurrentMIDlet().getClass().getName());
		// Captures the launcher's event thread, which start() joins after ending the launcher.
		settle();
		start();
		assertEquals(1, num("nCursorX"));
	}

	@Test
	public void cursorMovesOneCellAndStaysOnTheBoard() throws Exception {
		newGame();
		press(Canvas.LEFT, Canvas.UP);
		assertEquals(0, num("nCursorX") + num("nCursorY"));
		// Twelve steps go past the last cell, checking that the cursor is clamped at 9.
		for (int i = 0; i < 12; i++) {
			press(Canvas.RIGHT, Canvas.DOWN);
		}
		assertEquals(9, num("nCursorX"));
		assertEquals(9, num("nCursorY"));
		press(Canvas.UP);
		assertEquals(8, num("nCursorY"));
	}

	@Test
	public void clearingAGroupScoresLetsBlocksFallClosesColumnsAndPlaysTheSound() throws Exception {
		newGame();
		int[][] map = board(-2);
		Arrays.fill(map[0], 2); // the whole first column and the block beside its foot
		map[1][9] = 2;
		int[][] before = copy(map);
		set("nStage", 2);
		cursor(1, 9);
		press(Canvas.FIRE);
		int points = 0;
		// The group holds 11 blocks; block i scores 10 * i * stage, so at stage 2 this is 20 * 66
		// = 1320.
		for (int i = 1; i <= 11; i++) {
			points += 10 * i * 2;
		}
		assertEquals(points, num("nScore"));
		// Column 0 is emptied and closed; column 1, less its bottom block, moved into it.
		assertEquals(-1, map[0][0]); // column 1 fell one cell, then moved into column 0
		assertArrayEquals(Arrays.copyOf(before[1], 9), Arrays.copyOfRange(map[0], 1, 10));
		for (int i = 1; i < 9; i++) {
			assertArrayEquals(before[i + 1], map[i]);
		}
		assertArrayEquals(new int[] { -1, -1, -1, -1, -1, -1, -1, -1, -1, -1 }, map[9]);
		Object effect = get("effect");
		Object player = field(effect.getClass(), "blockCleanSound").get(effect);
		assertNotNull(player);
		// A frame position past 0 means the clip has started playing.
		assertTrue(((Clip) field(player.getClass(), "clip").get(player)).getFramePosition() > 0);
	}

	@Test
	public void aSingleBlockCostsABombAndNothingHappensWithoutOne() throws Exception {
		newGame();
		int[][] map = board(-2);
		cursor(3, 5);
		press(Canvas.FIRE);
		assertEquals(2, num("nBomb"));
		assertEquals(-1, map[3][0]);
		// Before the bomb this cell held (3 + 5) % 2 = 0; the 1 from row 4 dropped into it.
		assertEquals(1, map[3][5]); // the block above fell into the gap
		set("nBomb", 0);
		cursor(6, 6);
		int[][] before = copy(map);
		int score = num("nScore");
		press(Canvas.FIRE);
		assertArrayEquals(before, map);
		assertEquals(score, num("nScore"));
		assertEquals(PLAY, num("nScreen"));
	}

	@Test
	public void clearedBoardShowsTheStageBoardThenTheNextStage() throws Exception {
		newGame();
		int[][] map = board(-1);
		map[0][9] = map[1][9] = 0;
		set("nStage", 4);
		set("nBlockNum", 6);
		set("nBomb", 1);
		set("nScore", 1000);
		cursor(0, 9);
		Phone.vibrated = 0;
		press(Canvas.FIRE);
		assertEquals(STAGE_CLEAN, num("nScreen"));
		assertEquals(200, Phone.vibrated);
		// Two blocks at stage 4 give 40 + 80 = 120, and the one bomb left adds 1 * 4 * 300 = 1200.
		assertEquals(1000 + 10 * 4 + 20 * 4 + 1 * 4 * 300, num("nScore")); // the bomb left is a bonus
		assertEquals(5, savedInt(2)); // the game is saved with the next stage
		command("okCommand"); // 确定
		assertEquals(PLAY, num("nScreen"));
		assertEquals(5, num("nStage"));
		assertEquals(3, num("nBlockNum"));
		assertEquals(2, num("nBomb"));
		for (int[] column : map) {
			for (int block : column) {
				assertTrue(block >= 0 && block < 3);
			}
		}
	}

	@Test
	public void stuckBoardEndsTheGameAndKeepsTheHighScore() throws Exception {
		newGame();
		int[][] map = board(-1);
		map[0][9] = 1;
		// The 0s at columns 1 and 2 clear for 10 + 20 = 30; column 3 then shifts into column 1,
		// bringing its 2s under the cursor.
		map[1][9] = map[2][9] = 0;
		map[3][9] = map[3][8] = 2;
		set("nBomb", 0);
		set("nScore", 1000);
		set("nHighScore", 0);
		cursor(1, 9);
		press(Canvas.FIRE); // a pair of 2s is left
		assertEquals(PLAY, num("nScreen"));
		press(Canvas.FIRE); // the 2s moved under the cursor; a lone 1 is left
		assertEquals(GAME_DEAD, num("nScreen"));
		// 1000 + 30 + 30 - 50 = 1010.
		assertEquals(1000 + 30 + 30 - 50, num("nHighScore")); // the block left is a penalty
		assertEquals(1010, savedInt(0));
		assertEquals(1, savedInt(2)); // a restart after the phone ends the MIDlet goes on with the new game
		command("menuCommand"); // 菜单
		assertEquals(MENU, num("nScreen"));
		assertEquals(0, num("nScore"));
		assertEquals(1, num("nStage"));
	}

	@Test
	public void helpShowsItsPictureAndFireReturnsToTheGame() throws Exception {
		newGame();
		int[][] map = copy((int[][]) get("anMap"));
		command("helpCommand"); // 帮助
		assertEquals(HELP, num("nScreen"));
		assertEquals(HELP_RED, pixel(90, 50));
		press(Canvas.FIRE);
		assertEquals(PLAY, num("nScreen"));
		assertEquals(WHITE, pixel(90, 50));
		assertArrayEquals(map, (int[][]) get("anMap"));
	}

	@Test
	public void softKeyCommandsDoWhatTheScreensKeysDo() throws Exception {
		press(Canvas.DOWN);
		command("okCommand"); // 确定 in the menu picks New game
		assertEquals(PLAY, num("nScreen"));
		assertEquals(0, num("nScore"));
		command("helpCommand");
		command("okCommand"); // 确定 on help
		assertEquals(PLAY, num("nScreen"));
		command("menuCommand"); // 菜单 in play
		assertEquals(MENU, num("nScreen"));
		assertTrue((Boolean) get("bActive")); // the strip runs again
	}

	private Object call(String name, Object... args) throws Exception {
		// Only the name and argument count are matched, so each name used here must have one
		// overload of that arity among the base class's declared methods.
		for (Method m : baseCanvas().getDeclaredMethods()) {
			if (m.getName().equals(name) && m.getParameterTypes().length == args.length) {
				m.setAccessible(true);
				return m.invoke(canvas, args);
			}
		}
		throw new NoSuchMethodException(name);
	}

	private Class<?> baseCanvas() {
		return canvas.getClass().getSuperclass();
	}

	@Test
	public void drawQueueIsReplayedInOrderOntoTheGraphicsThenEmptied() throws Exception {
		newGame(); // nothing else draws while the game waits for a key
		// Offsetting by the centring shift makes the queued drawing land on row 20 of the image.
		int top = 20 - (canvas.getHeight() - 200) / 2; // paint moves the 176x200 area to the middle
		call("loadImage", 4, "/fenvitro/help1.png");
		call("resetClip");
		call("setFont", 0, 0, 8);
		call("drawChar", 'W', 100, top, Graphics.TOP | Graphics.LEFT);
		call("setColor", 0, 0, 255);
		call("fillRect", 0, top, 10, 10);
		call("drawRect", 20, top, 10, 10);
		call("setClip", 40, top, 10, 10);
		// Only the 10x10 clip at x 40 shows the help picture's colour.
		call("drawImage", 4, -100, top - 50);
		call("resetClip");
		call("setColor", 0x00ff80);
		call("drawLine", 60, top, 70, top);
		call("releaseImage", 4);
		Image image = Image.createImage(176, 200);
		call("paint", image.getGraphics());
		int[] row = new int[176];
		image.getRGB(row, 0, 176, 0, 25, 176, 1);
		// Row 25 crosses every shape: the filled square, the outline's left edge at 20, its hollow
		// inside at 25, the clipped image at 45 and the unclipped area at 55.
		assertEquals(0x0000ff, row[5] & 0xffffff);
		assertEquals(0x0000ff, row[20] & 0xffffff);
		assertEquals(WHITE, row[25] & 0xffffff);
		assertEquals(HELP_RED, row[45] & 0xffffff);
		assertEquals(WHITE, row[55] & 0xffffff);
		image.getRGB(row, 0, 176, 0, 20, 176, 1);
		assertEquals(0x00ff80, row[65] & 0xffffff);
		boolean letter = false;
		for (int y = 20; y < 30; y++) {
			image.getRGB(row, 0, 176, 0, y, 176, 1);
			for (int x = 100; x < 110; x++) {
				letter |= (row[x] & 0xffffff) != WHITE;
			}
		}
		assertTrue(letter);
		// Painting replays the queue and then empties it, and releaseImage has cleared slot 4.
		assertEquals(0, field(baseCanvas(), "nPos").getInt(null));
		assertNull(((Object[]) field(baseCanvas(), "imList").get(null))[4]);
	}
}
