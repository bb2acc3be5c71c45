package game;

import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreFullException;
import javax.microedition.rms.RecordStoreNotFoundException;
import unnamed.BitmapFont;
import unnamed.InputState;
import unnamed.KeyState;
import unnamed.LightSink;
import unnamed.MenuScreen;
import unnamed.ScreenListener;
import unnamed.SpriteAnimator;

public final class GameCanvas extends ScreenListener implements LightSink, Runnable
{

	/**
	 * Returns the first entry with the id, or null when entries is null or holds no match.
	 */
	private Cell findEntryById(int entryId)
	{
		if (blocks != null)
		{
			for (int index = 0; index < blocks.length; index++)
			{
				if (blocks[index] != null && blocks[index].column == entryId)
					return blocks[index];
			}
		}
		return null;
	}

	public final void setState2(byte newState)
	{
		// The previous state is kept so updateMenus can return to it when a list or info view is
		// closed.
		lastGameState = gameState2;
		gameState2 = newState;
		switch (gameState2)
		{
		case 1:
			menuController.startSettings();
			return;

		case 2:
			menuController.startMenu();
			return;

		case 3:
			menuController.startHelp();
			return;

		case 4:
			menuController.resetLoading();
			return;

		case 6:
			menuController.startIntro();
			return;

		case 7:
			menuController.startListView();
			return;

		case 8:
			menuController.startCredits();
			return;

		// Only state 9 loads its own images and stays here. Every other listed state is handed to
		// the menu controller.
		case 9:
			try
			{
				noImage = Image.createImage("/res/NO.png");
				noOnImage = Image.createImage("/res/NO_on.png");
				yesOnImage = Image.createImage("/res/YES_on.png");
				yesImage = Image.createImage("/res/YES.png");
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
			setMusicIcon(false);
			setSoundIcon(false);
			break;

		case 10:
			menuController.startScores();
			return;

		case 12:
			menuController.startOptions();
			return;

		default:
			break;
		}
	}

	private static int drawTextLines(Graphics g, String text, int x, int y, int color, int width, boolean isClip, int spacing, int anchor, Font font, int align, boolean isBold)
	{
		TextSprite pixelArt = new TextSprite(text, 132, FontMetrics.fontHeight, 1, font, true, GameCanvas.font);
		switch (align)
		{
		case 0:
			pixelArt.setAlignment((byte) 0, 0, color, 0);
			break;

		case 1:
			pixelArt.setAlignment((byte) 1, 0, color, 0);
			break;

		case 3:
			pixelArt.setAlignment((byte) 3, 0, color, 0);
			break;

		default:
			break;
		}
		pixelArt.paint(g, x, y);
		// The return value is the number of lines the text wrapped into.
		return pixelArt.lines.length;
	}

	public static final int drawStringLayout(Graphics g, String str, int x, int y, int color, int width, int mode, Font font, byte horizontalAlign, boolean isFontChanged, BitmapFont bFont)
	{
		TextSprite spr;
		(spr = new TextSprite(str, width, FontMetrics.fontHeight, mode, font, true, bFont)).setAlignment(horizontalAlign, 0, -1, 0);
		spr.paint(g, x, y);
		return spr.lines.length;
	}

	public final void startGame()
	{
		setMenuButtons(!active2);
		if (!active2)
		{
			if (commandMenu != null)
				commandMenu.stop();
		}
		else if (gameState2 != 2 && gameState2 != 6 && gameState2 != 8 && gameState2 != 7 && gameState2 != 12 && gameState2 != 10)
		{
			if ((gameState2 == 0 || gameState2 == 1) && backButton != null)
				backButton.play(-1);
		}
		else if (currentScreen != null)
		{
			try
			{
				currentScreen.play(-1);
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
		}
	}

	private void clearSession()
	{
		gameState.activate();
		board.active = false;
		// Pause is cleared so the next session does not start paused.
		if (InputState.isPaused())
			InputState.togglePause();
	}

	private void setCaption(String title)
	{
		this.title = title;
		activeSprite = null;
		// The special title is laid out in mode 3 and every other title in mode 2. title must not
		// be null.
		if (!this.title.equals(labels[KeyCodes.SPECIAL_TITLE]))
		{
			activeSprite = new TextSprite(this.title, 132, FontMetrics.fontHeight, 2, FontMetrics.systemFont, true, font);
		}
		else
		{
			activeSprite = new TextSprite(this.title, 132, FontMetrics.fontHeight, 3, FontMetrics.systemFont, true, font);
		}
		activeSprite.setAlignment((byte) 3, 0, 16777215, 0);
	}

	private void drawBackground(Graphics g)
	{
		// Side images are drawn at both screen edges. Without them, two 54x27 corner blocks are
		// filled instead. Nothing is drawn when language is 7.
		if (sideImage != null && language != 7)
		{
			g.setClip(0, 0, 240, 320);
			g.drawImage(sideImage, 0, 1, 0);
			g.drawImage(sideImage, 240 - sideImage.getWidth(), 1, 0);
			return;
		}
		if (sideImage == null && language != 7)
		{
			g.setClip(0, 0, 240, 320);
			g.setColor(bgColor);
			g.fillRect(0, 0, 54, 27);
			g.fillRect(240 - 54, 0, 54, 27);
		}
	}

	private void drawScanlines(Graphics g)
	{
		int j = 0;
		// j stays 0, so black 1-pixel lines fall on every even row above y 27, or above y 51 when
		// language is 7.
		for (int i = 0; i < (language != 7 ? 27 : 51); i++)
		{
			if (i % 2 == j)
			{
				g.setClip(0, 0, 240, 320);
				g.setColor(0);
				g.fillRect(0, i + j, 240, 1);
			}
		}
	}

	public final void setLeftKeyImage(boolean isPressed)
	{
		leftKeyImage = isPressed ? leftKeyOn : leftKeyOff;
	}

	public final void setRightKeyImage(boolean isPressed)
	{
		rightKeyImage = isPressed ? rightKeyOn : rightKeyOff;
	}

	private void drawInfoPanel(Graphics g)
	{
		g.setClip(0, 0, 240, 27);
		g.setColor(bgColor);
		g.fillRect(0, 0, 240, 27);
		g.setClip(0, 0, 240, 320);
		int y = 1;
		// Phase 0 shows the score panel for 50 ticks before the ticker switches to paging the high
		// score table.
		switch (tickerPhase)
		{
		case 0:
			drawScorePanel(g);
			if (tickerTimer < 50)
			{
				tickerTimer++;
				break;
			}
			tickerTimer = 0;
			tickerPhase = 1;
			break;

		case 1:
			// Two high score rows per page, scores right-aligned in a fixed-width column
			for (int row = 0; row < 2; row++)
			{
				int columnWidth = font.measure("8.MMM 99,999,999".toCharArray());
				int x = (240 - columnWidth) / 2;
				String nameText = (scoreOffset + row + 1) + ". " + highNames[scoreOffset + row];
				String scoreText = "";
				String digits = "" + highScores[scoreOffset + row];
				int firstGroup = chunkSize(digits);
				// Insert thousands separators
				for (int i = 0; i < digits.length(); i++)
				{
					scoreText = scoreText + digits.substring(i, i + 1);
					// A comma follows the first group and then every third digit after it, never
					// after the last digit. With firstGroup 1, "1234567" becomes "1,234,567".
					if (i + 1 >= firstGroup && (i + 1 - firstGroup) % 3 == 0 && i + 1 < digits.length())
						scoreText = scoreText + ",";
				}
				drawStringLayout(g, nameText, x, y, 0, 240 - x, 10, FontMetrics.systemFont, (byte) 0, true, font);
				int scoreWidth = font.measure(scoreText.toCharArray());
				drawStringLayout(g, scoreText, columnWidth + x - scoreWidth, y, 0, 240 - (columnWidth + x - scoreWidth), 10, FontMetrics.systemFont, (byte) 0, true, font);
				y += FontMetrics.fontHeight;
			}
			if (tickerTimer < 50)
			{
				tickerTimer++;
				break;
			}
			tickerTimer = 0;
			// Pages advance two rows at a time while scoreOffset < length - 3. With 10 scores the
			// offsets run 0, 2, 4, 6, 8, so the last page shows rows 9 and 10, and then the ticker
			// returns to display state 1.
			if (scoreOffset < highScores.length - 3)
			{
				scoreOffset += 2;
				break;
			}
			pushState((byte) 1);
			break;

		default:
			break;
		}
		drawBackground(g);
		drawScanlines(g);
	}

	private void pushState(byte state)
	{
		previousDisplayState = energy;
		energy = state;
	}

	/**
	 * Every large image and sprite reference is dropped before the collectors run, so the next
	 * load has the memory. pendingAction is read later by applyPendingState.
	 */
	private void reset(byte action)
	{
		canAdvance = false;
		this.fadeStep = action;
		backgroundImage = null;
		sideImage = null;
		gameState = null;
		if (animation != null)
			animation.data.image = null;
		animation = null;
		backBuffer = null;
		if (actors != null)
		{
			for (int i = 0; i < actors.length; i++)
			{
				GameObject ba;
				(ba = actors[i]).image = null;
			}
		}
		if (effectImages != null)
		{
			for (int i = 0; i < effectImages.length; i++)
			{
				effectImages[i] = null;
			}
		}
		effectImages = null;
		backBuffer2 = null;
		System.gc();
		Thread.yield();
		MenuScreen.collectGarbage();
		MenuScreen.releaseBackground();
		new RepaintThread(this, this).start();
		// State 4 is the loading screen shown while the repaint thread works.
		setState2((byte) 4);
	}

	private void handleInput()
	{
		if (mainMenuPhase == 1)
		{
			if (KeyState.isKeyPressed(4) || KeyState.isKeyPressed(1))
			{
				if (menuController.selectedIndex > 0)
					menuController.selectedIndex--;
				else
					menuController.selectedIndex = 5;
				// Index 4 is skipped when more games is disabled. Moving up from 5 lands on 3, and
				// moving down from 3 lands on 5.
				if (!autoRepeat && menuController.selectedIndex == 4)
					menuController.selectedIndex = 3;
			}
			else if (KeyState.isKeyPressed(8) || KeyState.isKeyPressed(2))
			{
				if (menuController.selectedIndex < 5)
					menuController.selectedIndex++;
				else
					menuController.selectedIndex = 0;
				if (!autoRepeat && menuController.selectedIndex == 4)
					menuController.selectedIndex = 5;
			}
			else if (KeyState.isKeyPressed(1048576) || KeyState.isKeyPressed(65536))
			{
				// Index 4 sets transitionDone itself, so the block below opens the link in the
				// same frame without waiting for a menu transition.
				if (menuController.selectedIndex != 4)
					mainMenuPhase = 2;
				else
					menuController.transitionDone = true;
				transitionPending = true;
			}
			else if (KeyState.isKeyPressed(131072))
			{
				setState2((byte) 3);
				fgMode = 0;
			}
		}
		if (transitionPending && menuController.transitionDone)
		{
			menuController.transitionDone = false;
			transitionPending = false;
			switch (menuController.selectedIndex)
			{
			case 0:
				reset((byte) 0);
				return;

			case 1:
				setState2((byte) 10);
				return;

			case 2:
				setState2((byte) 7);
				return;

			case 3:
				setState2((byte) 12);
				return;

			case 4:
				if (platformUrl != null)
				{
					try
					{
						Pinball.pinball.platformRequest(platformUrl);
						return;
					}
					catch (ConnectionNotFoundException e)
					{
						e.printStackTrace();
						return;
					}
				}
				break;

			case 5:
				setState2((byte) 8);
				return;

			case 6:
				setState2((byte) 3);
				fgMode = 0;
				break;

			default:
				break;
			}
		}
	}

	private void updateMenus()
	{
		if ((listViewPhase == 1 || creditsPhase == 1) && KeyState.isKeyPressed(131072))
		{
			creditsPhase = 2;
			listViewPhase = 2;
			transitionPending = true;
		}
		if (transitionPending && menuController.transitionDone)
		{
			transitionPending = false;
			menuController.transitionDone = false;
			setState2(lastGameState);
		}
		if (gameState2 == 7)
		{
			if (infoText != null)
				infoText.navigate((byte) 1);
		}
		else if (gameState2 == 8 && creditsText != null)
		{
			creditsText.navigate((byte) 1);
		}
	}

	private void applyPendingState()
	{
		// loading is cleared only after the new state and music are set.
		MenuScreen.loadProgress = 0;
		switch (fadeStep)
		{
		case 0:
			setState2((byte) 0);
			if (currentScreen != null)
				currentScreen.stop();
			if (backButton != null)
				backButton.play(-1);
			break;

		case 1:
			setState2((byte) 2);
			if (currentScreen != null)
			{
				try
				{
					currentScreen.play(-1);
				}
				catch (Exception e)
				{
					e.printStackTrace();
				}
			}
			break;

		case 2:
			setState2((byte) 9);
			break;

		// Only action 3 starts the game loop thread.
		case 3:
			setState2((byte) 99);
			new GameLoopThread(this).start();
			if (currentScreen != null)
				currentScreen.play(-1);
			break;

		default:
			break;
		}
		repaintRunning = false;
		MenuScreen.reloadBackground();
	}

	private void saveHighScores()
	{
		SettingsStore store = new SettingsStore();
		try
		{
			store.open("highScore");
			for (int i = 0; i < highScores.length; i++)
			{
				// Each rank i is stored under the keys "point"+i and "name"+i, the same keys
				// loadHighScores reads.
				store.put("point" + i, "" + highScores[i]);
				store.put("name" + i, highNames[i]);
			}
			store.close();
		}
		catch (RecordStoreNotFoundException e)
		{
		}
		catch (RecordStoreFullException e)
		{
		}
		catch (RecordStoreException e)
		{
		}
	}

	private void drawHighScoreEntry(Graphics g)
	{
		g.setClip(0, 0, 240, 27);
		g.setColor(bgColor);
		g.fillRect(0, 0, 240, 27);
		// Phase 0 shows the score for 20 ticks and phase 1 shows the scoreboard for 30 ticks.
		// Phase 2 then shows the name entry.
		switch (entryPhase)
		{
		case 0:
			drawScorePanel(g);
			if (ballY < 20)
			{
				ballY++;
				return;
			}
			entryPhase = 1;
			ballY = 0;
			return;

		case 1:
			drawScoreboard(g);
			if (ballY < 30)
			{
				ballY++;
				return;
			}
			entryPhase = 1;
			ballY = 0;
			entryPhase = 2;
			return;

		case 2:
			TextSprite spr;
			(spr = new TextSprite(labels[KeyCodes.ENTER_NAME], 132 - (margin << 1), FontMetrics.fontHeight, 1, FontMetrics.systemFont, true, font))
					.setAlignment((byte) 0, 0, 16777215, 0);
			spr.paint(g, 54 + margin, 1);
			String rankText = comboMultiplier + ". ";
			drawStringLayout(g, rankText, 120, 1 + FontMetrics.fontHeight, 0, 120, 1, FontMetrics.systemFont, (byte) 0, true, font);
			int charX = font.measure(rankText.toCharArray());
			for (int i = 0; i < nameBuffer.length(); i++)
			{
				if (i != cursorPos)
					drawStringLayout(g, String.valueOf(nameBuffer.charAt(i)), charX + 120, 1 + FontMetrics.fontHeight, 0, 120 - charX, 1, FontMetrics.systemFont, (byte) 0, true, font);
				else
				{
					// The character under the cursor blinks
					if (cursorVisible)
						drawStringLayout(g, String.valueOf(nameBuffer.charAt(i)), charX + 120, 1 + FontMetrics.fontHeight, 0, 120 - charX, 1, FontMetrics.systemFont, (byte) 0, true, font);
					// The blink is advanced only while the cursor character is drawn. It counts up
					// to 10 ticks visible and back down to 0 hidden, so cursorPos must lie inside
					// nameBuffer for the blink to run.
					if (cursorVisible)
					{
						if (cursorBlinkTimer < 10)
							cursorBlinkTimer++;
						else
							cursorVisible = false;
					}
					else if (cursorBlinkTimer > 0)
						cursorBlinkTimer--;
					else
						cursorVisible = true;
				}
				// Each name character gets a cell twice the width of "W", so narrow letters do not
				// shift the letters after them.
				charX += font.measure("W".toCharArray()) << 1;
			}
			// The arrow images are loaded on first use and then kept.
			if (arrowUp == null)
			{
				try
				{
					arrowUp = Image.createImage("/up.png");
					arrowDown = Image.createImage("/down.png");
					arrowLeft = Image.createImage("/left.png");
					arrowRight = Image.createImage("/right.png");
					okImage = Image.createImage("/ok.png");
				}
				catch (Exception e)
				{
					e.printStackTrace();
				}
			}
			g.setClip(0, 0, 240, 320);
			g.drawImage(arrowUp, 120, 80, 3);
			g.drawImage(arrowDown, 120, 240, 3);
			g.drawImage(arrowLeft, 40, 160, 3);
			g.drawImage(arrowRight, 200, 160, 3);
			g.drawImage(okImage, 120, 160, 3);
			break;

		default:
			break;
		}
	}

	private void loadHighScores()
	{
		SettingsStore store = new SettingsStore();
		try
		{
			store.open("highScore");
			// A missing "name0" is taken as a fresh store, and the defaults are used.
			// defaultScores must hold at least as many entries as highScores.
			if (SettingsStore.get("name0") == null)
			{
				for (int i = 0; i < highScores.length; i++)
				{
					highScores[i] = defaultScores[i];
					highNames[i] = "AAA";
				}
			}
			else
			{
				for (int i = 0; i < highScores.length; i++)
				{
					// A missing or unreadable score reads as 0.
					highScores[i] = SettingsStore.getInt("point" + i, 0);
					highNames[i] = SettingsStore.get("name" + i);
				}
			}
			store.close();
		}
		catch (RecordStoreNotFoundException e)
		{
		}
		catch (RecordStoreFullException e)
		{
		}
		catch (RecordStoreException e)
		{
		}
	}

	public final void saveCameraType()
	{
		SettingsStore store = new SettingsStore();
		try
		{
			store.open("cameraType");
			byte[] data = { cameraType };
			// The single camera byte is stored as a one-character string under the key "0".
			store.put(0 + "", new String(data));
			store.close();
		}
		catch (RecordStoreNotFoundException _ex)
		{
		}
		catch (RecordStoreFullException _ex)
		{
		}
		catch (RecordStoreException _ex)
		{
		}
	}
}
