package unnamed;

import javax.microedition.lcdui.Graphics;

public class MenuScreen
{
	/**
	 * Owning canvas; supplies the images, menu label arrays, the shared textPanel, the cursor and
	 * the fields set when a game starts.
	 */
	GameCanvas game;
	/**
	 * Static, so it is shared by all instances; handleKey raises it just before
	 * GameCanvas.setState(3) when a save exists.
	 */
	static boolean continueRequested = false;
	static final int STATE_TITLE = 0;
	static final int STATE_NO_SAVE = 1;
	static final int STATE_MUSIC = 2;
	static final int STATE_HELP = 3;
	static final int STATE_ABOUT = 4;
	static final int STATE_CORNER = 6;
	static final int STATE_INTRO = 7;
	static final int STATE_MUSIC_PROMPT = 8;
	static final int STATE_COPYRIGHT = 10;
	static final int STATE_OVERLAY = 11;
	/**
	 * Built in the constructor and set to null by updateIntro once finished, so it is only touched
	 * while screenState is STATE_INTRO.
	 */
	ChoiceBox intro;
	/**
	 * Holds one of the STATE_ constants and starts as STATE_INTRO.
	 */
	int screenState;
	int tickCounter;
	boolean pendingSubScreen;
	int menuIndex;
	/**
	 * Until this is true the title screen hides its menu bar and handleKey ignores input on the
	 * title.
	 */
	boolean introDone;
	/**
	 * When true, the title screen hides its menu bar even after the intro is done.
	 */
	boolean waiting;
	boolean shakeActive;
	byte shakeStep;
	/**
	 * Picks the intro background: 0 or 1 gives white, anything larger gives black.
	 */
	byte flashPhase;
	/**
	 * Kept at 0 or 1 by the right and left keys on the music screen.
	 */
	byte subCursor = 0;
	int scrollOffset = 0;
	/**
	 * Rebuilt on every about-screen frame, but only the copy present when textPanel is empty gets
	 * loaded.
	 */
	String infoText;
	/**
	 * 0 shows the topic list; any other value shows topic text, and confirm does nothing until the
	 * back key returns to 0.
	 */
	int helpPage = 0;
	/**
	 * Row of the help list marker; the up and down keys wrap it within 0 to 5.
	 */
	int helpTopicIndex = 0;
	byte textSpeed = 30;
	/**
	 * helpControls through helpAutoHeal are loaded for helpTopicIndex 0 to 5, in declaration
	 * order.
	 */
	String helpControls = "\u65b9\u5411\u952e\u548c\u6570\u5b57\u952e2\u30014\u30016\u30018#r\u63a7\u5236\u89d2\u8272\u79fb\u52a8,#r5\u53f7\u952e\u4e3a\u653b\u51fb,\u6570\u5b57\u952e#r1\u30013\u30017\u30019\u3001*\u30010\u3001#\u53f7\u952e#r\u53ef\u4ee5\u8bbe\u7f6e\u5feb\u6377\u6280\u80fd\u548c\u836f\u54c1";
	String helpWeapon = "\u89d2\u8272\u6b66\u5668\u56fa\u5b9a\u6709#r3\u4e2a\u653b\u51fb\u6280\u80fd\u4ee5\u53ca7\u4e2a\u88ab\u52a8\u6280\u80fd\uff0c#r\u6bcf\u4e2a\u6280\u80fd\u80fd\u591f\u5347\u7ea7\u52305\u7ea7\uff0c#r\u89d2\u8272\u653b\u51fb\u6280\u80fd\u6bcf\u4e2a\u6280\u80fd\u5347\u7ea7\u6ee1\u540e\uff0c#r\u624d\u4f1a\u5f00\u542f\u4e0b\u4e00\u4e2a\u6280\u80fd\u3002";
	String helpUpgrade = "\u6e38\u620f\u4e2d\u63d0\u4f9b\u6b66\u5668\u5347\u7ea7\uff0c#r\u73a9\u5bb6\u53ef\u4ee5\u5728\u83dc\u5355\u4e2d\u8fdb\u884c\u5347\u7ea7\u64cd\u4f5c\u3002#r\u6b66\u5668\u4e00\u5171\u80fd\u591f\u5347\u7ea79\u7ea7\uff0c#r\u6bcf\u5347\u4e00\u7ea7\u63d0\u5347\u6b66\u5668\u653b\u51fb\u529b";
	String helpFusion = "\u5408\u6210\uff1a#r\u6e38\u620f\u4e2d\u602a\u7269\u8eab\u4e0a\u4f1a\u6389\u843d3\u79cd\u989c\u8272\u7684\u5b9d\u77f3\u788e\u7247\uff0c#r\u6bcf\u79cd\u989c\u8272\u5b9d\u77f3\u5206\u4e3a\u521d\u7ea7\uff0c\u4e2d\u7ea7\uff0c\u9ad8\u7ea7\u3002\u4e5f\u53ef\u5408\u6210\u591a\u5f69\u5b9d\u77f3\u548c\u94bb\u77f3#r\u9576\u5d4c\u5b9d\u77f3\u53ef\u589e\u52a0\u89d2\u8272\u5c5e\u6027\u3002";
	String helpInlay = "\u9576\u5d4c\uff1a#r\u89d2\u8272\u83dc\u5355\u4e2d\u6709\u4e00\u4e2a\u9576\u5d4c\u56fe\u8c31\uff0c#r\u5408\u6210\u51fa\u7684\u5b9d\u77f3\u53ef\u4ee5\u9576\u5d4c\u5728\u56fe\u4e2d\uff0c#r\u56fa\u5b9a\u4f4d\u7f6e\u80fd\u591f\u9576\u5d4c\u56fa\u5b9a\u7684\u5b9d\u77f3\uff0c#r\u6ee1\u8db3\u6761\u4ef6\u540e\u4f1a\u5f00\u542f\u9576\u5d4c\u4e0b\u4e00\u4e2a\u5b9d\u77f3\u3002#r\u9576\u5d4c\u540e\u7684\u5b9d\u77f3\u4e0d\u80fd\u591f\u5220\u9664\uff0c\u4f46\u662f\u53ef\u4ee5\u66ff\u6362";
	String helpAutoHeal = "\u81ea\u52a8\u56de\u8840\uff1a#r\u5728\u89d2\u8272\u4fe1\u606f\u680f\u4e2d\u9009\u62e9\u8bbe\u7f6e#r\u53ef\u4ee5\u8bbe\u7f6e\u89d2\u8272\u56de\u590d\u6bd4\u4f8b\uff0c#r\u88c5\u5907\u66f4\u6362\uff1a#r\u89d2\u8272\u80cc\u5305\u7269\u54c1\u83dc\u5355\u4e2d\u80fd\u591f\u88c5\u5907\u9632\u5177\uff0c#r\u88c5\u5907\u540e\u7684\u9632\u5177\u4e0d\u80fd\u591f\u62ff\u4e0b\u6765\uff0c\u4f46\u662f\u80fd\u66ff\u6362\u3002";
	String musicPrompt = "\u662f\u5426\u5f00\u542f\u97f3\u4e50\uff1f";

	/**
	 * Paints the help screen: page 0 is the topic list with a marker, and any other page is the
	 * text that handleKey loaded into textPanel.
	 */
	public void drawHelpPage(Graphics gOut)
	{
		switch (helpPage) {
		case 0:
			gOut.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
			// Six rows, one for each helpTopicIndex value; row i sits at y = 20 + i * 30, so row 5
			// is at 170, and menuItems needs at least six entries.
			for (int i = 0; i < 6; i++)
				gOut.drawString(game.menuItems[i],
						GameCanvas.screenWidth / 2 - GameCanvas.font.stringWidth(game.menuItems[i]) / 2,
						20 + i * 30, 0);
			// Only the left half of cornerIcon is shown bottom-left: the clip is half the icon
			// wide, so with a 60-pixel icon, columns 0 to 29 are visible.
			gOut.setClip(0, GameCanvas.screenHeight - game.cornerIcon.getHeight(), game.cornerIcon.getWidth() / 2,
					game.cornerIcon.getHeight());
			gOut.drawImage(game.cornerIcon, 0, GameCanvas.screenHeight - game.cornerIcon.getHeight(), 0);
			// The icon is placed at screenWidth - 60 for a 60-pixel icon while the clip starts at
			// screenWidth - 30, so only its right half shows in the bottom-right corner.
			gOut.setClip(GameCanvas.screenWidth - game.cornerIcon.getWidth() / 2, GameCanvas.screenHeight - game.cornerIcon.getHeight(),
					game.cornerIcon.getWidth() / 2, game.cornerIcon.getHeight());
			gOut.drawImage(game.cornerIcon, GameCanvas.screenWidth - game.cornerIcon.getWidth() / 2 * 2,
					GameCanvas.screenHeight - game.cornerIcon.getHeight(), 0);
			// The clip was narrowed to the corner, so it has to be widened again or the marker
			// below would be cut away.
			gOut.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
			// The marker is drawn 3 below each row (23 + helpTopicIndex * 30) and sits 3 pixels left of
			// where an arrow-width gap around the centre would begin.
			gOut.drawImage(game.itemIcons[3],
					GameCanvas.screenWidth / 2 - game.arrowIcon.getWidth() / 2 - game.itemIcons[3].getWidth() - 3,
					23 + helpTopicIndex * 30, 0);
			break;
		// Pages 1 to 6 draw the same way; what differs is only the text handleKey put into
		// textPanel for the chosen topic.
		case 1:
			gOut.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
			gOut.setColor(0);
			gOut.fillRect(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
			game.textPanel.drawText(gOut, 10, 10);
			gOut.setClip(GameCanvas.screenWidth - game.cornerIcon.getWidth() / 2, GameCanvas.screenHeight - game.cornerIcon.getHeight(),
					game.cornerIcon.getWidth() / 2, game.cornerIcon.getHeight());
			gOut.drawImage(game.cornerIcon, GameCanvas.screenWidth - game.cornerIcon.getWidth() / 2 * 2,
					GameCanvas.screenHeight - game.cornerIcon.getHeight(), 0);
			break;
		case 2:
			gOut.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
			gOut.setColor(0);
			gOut.fillRect(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
			game.textPanel.drawText(gOut, 10, 10);
			gOut.setClip(GameCanvas.screenWidth - game.cornerIcon.getWidth() / 2, GameCanvas.screenHeight - game.cornerIcon.getHeight(),
					game.cornerIcon.getWidth() / 2, game.cornerIcon.getHeight());
			gOut.drawImage(game.cornerIcon, GameCanvas.screenWidth - game.cornerIcon.getWidth() / 2 * 2,
					GameCanvas.screenHeight - game.cornerIcon.getHeight(), 0);
			break;
		case 3:
			gOut.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
			gOut.setColor(0);
			gOut.fillRect(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
			game.textPanel.drawText(gOut, 10, 10);
			gOut.setClip(GameCanvas.screenWidth - game.cornerIcon.getWidth() / 2, GameCanvas.screenHeight - game.cornerIcon.getHeight(),
					game.cornerIcon.getWidth() / 2, game.cornerIcon.getHeight());
			gOut.drawImage(game.cornerIcon, GameCanvas.screenWidth - game.cornerIcon.getWidth() / 2 * 2,
					GameCanvas.screenHeight - game.cornerIcon.getHeight(), 0);
			break;
		case 4:
			gOut.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
			gOut.setColor(0);
			gOut.fillRect(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
			game.textPanel.drawText(gOut, 10, 10);
			gOut.setClip(GameCanvas.screenWidth - game.cornerIcon.getWidth() / 2, GameCanvas.screenHeight - game.cornerIcon.getHeight(),
					game.cornerIcon.getWidth() / 2, game.cornerIcon.getHeight());
			gOut.drawImage(game.cornerIcon, GameCanvas.screenWidth - game.cornerIcon.getWidth() / 2 * 2,
					GameCanvas.screenHeight - game.cornerIcon.getHeight(), 0);
			break;
		case 5:
			gOut.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
			gOut.setColor(0);
			gOut.fillRect(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
			game.textPanel.drawText(gOut, 10, 10);
			gOut.setClip(GameCanvas.screenWidth - game.cornerIcon.getWidth() / 2, GameCanvas.screenHeight - game.cornerIcon.getHeight(),
					game.cornerIcon.getWidth() / 2, game.cornerIcon.getHeight());
			gOut.drawImage(game.cornerIcon, GameCanvas.screenWidth - game.cornerIcon.getWidth() / 2 * 2,
					GameCanvas.screenHeight - game.cornerIcon.getHeight(), 0);
			break;
		case 6:
			gOut.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
			gOut.setColor(0);
			gOut.fillRect(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
			game.textPanel.drawText(gOut, 10, 10);
			gOut.setClip(GameCanvas.screenWidth - game.cornerIcon.getWidth() / 2, GameCanvas.screenHeight - game.cornerIcon.getHeight(),
					game.cornerIcon.getWidth() / 2, game.cornerIcon.getHeight());
			gOut.drawImage(game.cornerIcon, GameCanvas.screenWidth - game.cornerIcon.getWidth() / 2 * 2,
					GameCanvas.screenHeight - game.cornerIcon.getHeight(), 0);
		}
	}

	/**
	 * Paints the music screen: both corner halves, plus a label ending at the screen centre with
	 * on or off text starting 3 pixels to its right, chosen from MediaHelper.musicOn.
	 */
	public void drawMusicToggle(Graphics gOut)
	{
		gOut.setClip(0, GameCanvas.screenHeight - game.cornerIcon.getHeight(), game.cornerIcon.getWidth() / 2,
				game.cornerIcon.getHeight());
		gOut.drawImage(game.cornerIcon, 0, GameCanvas.screenHeight - game.cornerIcon.getHeight(), 0);
		gOut.setClip(GameCanvas.screenWidth - game.cornerIcon.getWidth() / 2, GameCanvas.screenHeight - game.cornerIcon.getHeight(),
				game.cornerIcon.getWidth() / 2, game.cornerIcon.getHeight());
		gOut.drawImage(game.cornerIcon, GameCanvas.screenWidth - game.cornerIcon.getWidth() / 2 * 2,
				GameCanvas.screenHeight - game.cornerIcon.getHeight(), 0);
		gOut.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
		// The x is the centre minus the full string width, so the label is right-aligned against
		// the centre rather than centred.
		gOut.drawString("\u97f3\u4e50\uff1a",
				GameCanvas.screenWidth / 2 - GameCanvas.font.stringWidth("\u97f3\u4e50\uff1a"), GameCanvas.screenHeight / 2 - 10, 0);
		if (MediaHelper.musicOn)
			gOut.drawString("\u5f00", GameCanvas.screenWidth / 2 + 3, GameCanvas.screenHeight / 2 - 10, 0);
		else
			gOut.drawString("\u5173", GameCanvas.screenWidth / 2 + 3, GameCanvas.screenHeight / 2 - 10, 0);
	}

	/**
	 * Starts in the intro state with the title menu locked (introDone false) and creates the intro
	 * box at full screen size.
	 */
	public MenuScreen(GameCanvas game)
	{
		screenState = STATE_INTRO;
		tickCounter = 0;
		pendingSubScreen = false;
		menuIndex = 0;
		introDone = false;
		waiting = false;
		shakeActive = false;
		shakeStep = 0;
		flashPhase = 0;
		this.game = game;
		intro = new ChoiceBox(GameCanvas.screenWidth, GameCanvas.screenHeight, 3, true, true);
	}

	/**
	 * Clears to black, sets white as the default colour, then paints the screen for screenState;
	 * anchor 0 in the draw calls means top-left, and anchor 17 means horizontally centred at the
	 * top.
	 */
	public void drawScreen(Graphics gOut)
	{
		gOut.setColor(0);
		gOut.fillRect(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
		gOut.setColor(0xFFFFFF);
		switch (screenState) {
		case STATE_TITLE:
			gOut.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
			gOut.drawImage(game.titleImage, GameCanvas.screenWidth / 2 - game.titleImage.getWidth() / 2, 40, 0);
			// The menu bar shows one item at a time: the arrow sits at screenHeight - 63 and the
			// label of menuIndex is centred at screenHeight - 53.
			if (!waiting && introDone) {
				gOut.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
				gOut.drawImage(game.bottomImage,
						GameCanvas.screenWidth / 2 - game.bottomImage.getWidth() / 2,
						GameCanvas.screenHeight - game.bottomImage.getHeight(), 0);
				gOut.drawImage(game.arrowIcon, GameCanvas.screenWidth / 2 - game.arrowIcon.getWidth() / 2, GameCanvas.screenHeight - 63, 0);
				// Item 2 is drawn in red and every other item in white.
				if (menuIndex == 2)
					gOut.setColor(0xFF0000);
				else
					gOut.setColor(0xFFFFFF);
				gOut.drawString(game.mainMenuItems[menuIndex],
						GameCanvas.screenWidth / 2 - GameCanvas.font.stringWidth(game.mainMenuItems[menuIndex]) / 2,
						GameCanvas.screenHeight - 53, 0);
			}
			break;
		case STATE_NO_SAVE:
			// The panel is halfPanelH * 2 = 100 pixels tall and centred vertically; for
			// screenHeight 320 it covers 110 to 210.
			int halfPanelH = 50;
			int alpha = 200;
			gOut.setColor(24, 120, 210);
			MediaHelper.fillAlphaRect(gOut, 0, GameCanvas.screenHeight / 2 - halfPanelH, GameCanvas.screenWidth, halfPanelH * 2, alpha);
			gOut.setColor(0xFFFFFF);
			// Placed 20 pixels above the panel top, at 90 for screenHeight 320, while the second
			// line sits just above the centre.
			gOut.drawString("\u76ee\u524d\u6ca1\u6709\u5b58\u6863",
					GameCanvas.screenWidth / 2 - GameCanvas.font.stringWidth("\u76ee\u524d\u6ca1\u6709\u5b58\u6863") / 2,
					GameCanvas.screenHeight / 2 - halfPanelH - 20, 0);
			gOut.drawString("\u662f\u5426\u5f00\u542f\u65b0\u6e38\u620f",
					GameCanvas.screenWidth / 2 - GameCanvas.font.stringWidth("\u662f\u5426\u5f00\u542f\u65b0\u6e38\u620f") / 2,
					GameCanvas.screenHeight / 2 - 7, 0);
			gOut.setClip(0, GameCanvas.screenHeight - game.cornerIcon.getHeight(), game.cornerIcon.getWidth() / 2,
					game.cornerIcon.getHeight());
			gOut.drawImage(game.cornerIcon, 0, GameCanvas.screenHeight - game.cornerIcon.getHeight(), 0);
			gOut.setClip(GameCanvas.screenWidth - game.cornerIcon.getWidth() / 2, GameCanvas.screenHeight - game.cornerIcon.getHeight(),
					game.cornerIcon.getWidth() / 2, game.cornerIcon.getHeight());
			gOut.drawImage(game.cornerIcon, GameCanvas.screenWidth - game.cornerIcon.getWidth() / 2 * 2,
					GameCanvas.screenHeight - game.cornerIcon.getHeight(), 0);
			break;
		case STATE_MUSIC:
			drawMusicToggle(gOut);
			break;
		case STATE_HELP:
			drawHelpPage(gOut);
			break;
		case STATE_ABOUT:
			gOut.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
			gOut.setColor(0);
			gOut.fillRect(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
			// In an officialBuild the text is assembled from MediaHelper.strings entries 2, 3 and
			// 8; otherwise a fixed string is used.
			if (GameCanvas.officialBuild)
				 infoText = new StringBuffer().append("\u6e38\u620f\u540d\u79f0\uff1a#r\u5723\u6bbf\u9f99\u9a91\u58eb#r\u4ee3\u7406\u53d1\u884c\uff1a#r").append(MediaHelper.strings[2]).append("#r\u5185\u5bb9\u63d0\u4f9b\uff1a#r\u793a\u4f8b\u6e38\u620f\u5de5\u4f5c\u5ba4#r\u5ba2\u670d\u7535\u8bdd\uff1a").append(MediaHelper.strings[3]).append("#r\u5ba2\u670d\u90ae\u7bb1\uff1a").append(MediaHelper.strings[8]).toString();
			
			else
				infoText = "\u6e38\u620f\u540d\u79f0\uff1a#r\u5723\u6bbf\u9f99\u9a91\u58eb-\u4ed9\u5883\u4f20\u8bf4#r\u53d1\u884c\u5546\uff1a\u793a\u4f8b\u4f20\u5a92#r\u5ba2\u670d\u7535\u8bdd\uff1a000-00000000#r\u5ba2\u670d\u90ae\u7bb1\uff1aservice@publisher.example#r\u5f00\u53d1\u5546\uff1a#r\u793a\u4f8b\u6e38\u620f\u5de5\u4f5c\u5ba4#r\u516c\u53f8\u7f51\u5740:www.studio.example";
			// Text is loaded only when the panel is empty, so scrolling keeps its page; handleKey
			// clears the panel on exit so the text reloads on the next visit.
			if (game.textPanel.isEmpty()) {
				game.textPanel.clear();
				game.textPanel.showText(infoText, GameCanvas.screenWidth - 20, GameCanvas.screenHeight - 30, false, 0, 0xFFFFF);
				
			}
			game.textPanel.drawText(gOut, 10, 10);
			// The page counter appears only when there is more than one page and is centred 30
			// pixels above the bottom.
			if (game.textPanel.pageCount() > 1)
				gOut.drawString(new StringBuffer().append(game.textPanel.pageIndex()).append(" / ").append(game.textPanel.pageCount()).toString(),
						GameCanvas.screenWidth / 2, GameCanvas.screenHeight - 30, 17);
			gOut.setClip(GameCanvas.screenWidth - game.cornerIcon.getWidth() / 2, GameCanvas.screenHeight - game.cornerIcon.getHeight(),
					game.cornerIcon.getWidth() / 2, game.cornerIcon.getHeight());
			gOut.drawImage(game.cornerIcon, GameCanvas.screenWidth - game.cornerIcon.getWidth() / 2 * 2,
					GameCanvas.screenHeight - game.cornerIcon.getHeight(), 0);
			break;
		case STATE_CORNER:
			ChoiceBox.drawFrame(gOut);
			break;
		case STATE_INTRO:
			// Full-screen flash chosen by flashPhase, painted before the intro box.
			if (flashPhase <= 1)
				gOut.setColor(0xFFFFFF);
			else
				gOut.setColor(0);
			gOut.fillRect(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
			gOut.setColor(0xFFFFFF);
			// This can switch screenState to the title during painting, so one frame may start as
			// intro and end as title.
			updateIntro(gOut);
			break;
		case STATE_MUSIC_PROMPT:
			gOut.setClip(0, GameCanvas.screenHeight - game.cornerIcon.getHeight(), game.cornerIcon.getWidth() / 2,
					game.cornerIcon.getHeight());
			gOut.drawImage(game.cornerIcon, 0, GameCanvas.screenHeight - game.cornerIcon.getHeight(), 0);
			gOut.setClip(GameCanvas.screenWidth - game.cornerIcon.getWidth() / 2, GameCanvas.screenHeight - game.cornerIcon.getHeight(),
					game.cornerIcon.getWidth() / 2, game.cornerIcon.getHeight());
			gOut.drawImage(game.cornerIcon, GameCanvas.screenWidth - game.cornerIcon.getWidth() / 2 * 2,
					GameCanvas.screenHeight - game.cornerIcon.getHeight(), 0);
			gOut.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
			gOut.drawImage(game.logoImage, GameCanvas.screenWidth / 2 - game.logoImage.getWidth() / 2,
					GameCanvas.screenHeight / 2 - game.logoImage.getHeight() / 2, 0);
			break;
		case STATE_COPYRIGHT:
			gOut.setColor(0);
			gOut.fillRect(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
			gOut.setColor(0xFFFFFF);
			gOut.drawString("\u7248\u6743\u58f0\u660e", GameCanvas.screenWidth >> 1, 10, 17);
			String copyright = "\u60a8\u6b63\u5728\u4f7f\u7528\u7684\u5e94\u7528\u7a0b\u5e8f\u7531\u793a\u4f8b\u6e38\u620f\u5de5\u4f5c\u5ba4\u5f00\u53d1\uff0c\u5e76\u62e5\u6709\u5176\u5168\u90e8\u77e5\u8bc6\u4ea7\u6743\u548c\u7248\u6743\u3002\u6b64\u5e94\u7528\u7a0b\u5e8f\u4e3a\u6f14\u793a\u7248\u672c\uff0c\u53ea\u63d0\u4f9b\u4e8e\u5408\u4f5c\u4f19\u4f34\u6f14\u793a\u4f7f\u7528\uff0c\u4efb\u4f55\u672a\u7ecf\u672c\u516c\u53f8\u6388\u6743\u7684\u4f20\u64ad\u548c\u4f7f\u7528\u884c\u4e3a\uff0c\u672c\u516c\u53f8\u90fd\u5c06\u8ffd\u7a76\u5176\u76f8\u5173\u7684\u6cd5\u5f8b\u8d23\u4efb\u3002";
			if (game.textPanel.isEmpty()) {
				// The height is rounded down to a multiple of 25: for screenHeight 320, (320 - 50)
				// / 25 * 25 = 10 * 25 = 250.
				game.textPanel.showText(copyright, GameCanvas.screenWidth - 20, (GameCanvas.screenHeight - 50) / 25 * 25, false, 0, 0xFFFFFF);
			}
			// Drawn from y = 30, below the heading at y = 10.
			game.textPanel.drawText(gOut, 10, 30);
			if (game.textPanel.pageCount() > 1)
				gOut.drawString(new StringBuffer().append(game.textPanel.pageIndex()).append(" / ").append(game.textPanel.pageCount()).toString(),
						GameCanvas.screenWidth / 2, GameCanvas.screenHeight - 25, 17);
			gOut.setClip(0, GameCanvas.screenHeight - game.cornerIcon.getHeight(), game.cornerIcon.getWidth() / 2,
					game.cornerIcon.getHeight());
			gOut.drawImage(game.cornerIcon, 0, GameCanvas.screenHeight - game.cornerIcon.getHeight(), 0);
			gOut.setClip(GameCanvas.screenWidth - game.cornerIcon.getWidth() / 2, GameCanvas.screenHeight - game.cornerIcon.getHeight(),
					game.cornerIcon.getWidth() / 2, game.cornerIcon.getHeight());
			gOut.drawImage(game.cornerIcon, GameCanvas.screenWidth - game.cornerIcon.getWidth() / 2 * 2,
					GameCanvas.screenHeight - game.cornerIcon.getHeight(), 0);
			break;
		case STATE_OVERLAY:
			ChoiceBox.drawOverlay(gOut);
			break;
		default:
			break;
		}
	}

	/**
	 * Paints the intro box; once it reports finished, it unlocks the title, queues the menu MIDI
	 * if music is on, then disposes the box and drops the reference.
	 */
	public boolean updateIntro(Graphics gOut)
	{
		intro.paint(gOut);
		if (intro.finished) {
			screenState = STATE_TITLE;
			introDone = true;
			if (MediaHelper.musicOn)
				MediaHelper.midiFileName = "Fz_.mid";
			// After this, intro is null, which is safe only because screenState has already left
			// STATE_INTRO, the one state that reads it.
			intro.dispose();
			intro = null;
		}
		// The result is always false.
		return false;
    }

	/**
	 * Handles one key code: the corner, intro and overlay states are handled first, then the
	 * shared dispatch below runs with whatever screenState is now.
	 */
	public void handleKey(int keyCode)
	{
		if(screenState == STATE_CORNER)
		{
			// A result of 0 returns to the title; any other result resets the cursor. There is no
			// return here, so the same key then also goes through the dispatch below with the new
			// state.
			if(ChoiceBox.select(keyCode, -6, -7, 8, 53,game.cursor)==0)
				screenState = STATE_TITLE;
			else
				game.cursor.reset();
		}
		else if (screenState == STATE_INTRO) {
			// The intro accepts an answer only at stage 0 and only after its timer passes 15; a
			// true answer turns music on, and any other answer leaves it unchanged.
			if (intro.stage == 0) {
				if (intro.timer > 15) {
					if (intro.answer(keyCode , -6, -7, 53, 8)) {
						MediaHelper.musicOn = true;
					}
				}
			}
		}
		else if(screenState == STATE_OVERLAY){
			// At overlay state 0, -6 moves ChoiceBox to state 1 and -7 goes back to the title,
			// both ending the call; in any other state every select result resets the cursor.
			if(ChoiceBox.state==0){
				if(keyCode==-6){
					ChoiceBox.state = 1;
					return;
				}

				if(keyCode==-7){
					screenState = STATE_TITLE;
					return;
				}
			}else{
				if(ChoiceBox.select(keyCode, -6, -7, 8, 53,game.cursor)==0){
					game.cursor.reset();
				}
				else
					game.cursor.reset();
			}
		}
		// Title input is ignored until the intro or music prompt has set introDone.
		if (screenState == STATE_TITLE && !introDone)
			return;

		// 上键（2键）
		if (keyCode == 50 || keyCode == 1) {
			// Codes 50 and 1 both arrive here: 50 is the '2' digit key and 1 equals Canvas.UP. The
			// down, right and left branches pair 56/6, 54/5 and 52/2 the same way.
			if (screenState == STATE_ABOUT) {
				if (game.textPanel.canScrollUp()) {
					game.textPanel.scrollUp();
				}
			} else if (screenState == STATE_HELP) {
				// Wraps within six topics: from 0, up goes to 5.
				helpTopicIndex--;
				if (helpTopicIndex < 0)
					helpTopicIndex = 5;
			} else if (screenState == STATE_TITLE) {
				// Clearing the shared panel means the about screen reloads its text the next time
				// it opens.
				game.textPanel.clear();
				// Wraps to the last item: with 7 main menu items, up from 0 gives 6.
				menuIndex--;
				if (menuIndex < 0)
					menuIndex = game.mainMenuItems.length - 1;
			}
		}
		// 下键（8键）
		else if (keyCode == 56 || keyCode == 6) {
			if (screenState == STATE_ABOUT) {
				if (game.textPanel.canScrollDown()) {
					game.textPanel.scrollDown();
				}
			} else if (screenState == STATE_HELP) {
				helpTopicIndex++;
				if (helpTopicIndex > 5)
					helpTopicIndex = 0;
			} else if (screenState == STATE_TITLE) {
				menuIndex++;
				game.textPanel.clear();
				if (menuIndex > game.mainMenuItems.length - 1)
					menuIndex = 0;
			}
		}
		// 右键（6键）
		else if (keyCode == 54 || keyCode == 5) {
			// On the title, right moves like down, and left moves like up.
			if (screenState == STATE_TITLE) {
				menuIndex++;
				game.textPanel.clear();
				if (menuIndex > game.mainMenuItems.length - 1)
					menuIndex = 0;

			} else if (screenState == STATE_MUSIC) {
				// Right can only move the music cursor from 0 to 1.
				if (subCursor == 0)
					subCursor = 1;
			}
		}
		// 左键（4键）
		else if (keyCode == 52 || keyCode == 2) {
			if (screenState == STATE_TITLE) {
				menuIndex--;
				game.textPanel.clear();
				if (menuIndex < 0)
					menuIndex = game.mainMenuItems.length - 1;
			} else if (screenState == STATE_MUSIC) {
				if (subCursor == 1)
					subCursor = 0;
			}
		}
		// 确定键（5键、左软键、确认）
		else if (keyCode == 53 || keyCode == -6 || keyCode == 8) {
			if (screenState == STATE_COPYRIGHT) {
				if (game.textPanel.canScrollDown()){
					game.textPanel.scrollDown();
				}else{
					game.textPanel.showText(musicPrompt, GameCanvas.screenWidth/2 - GameCanvas.font.stringWidth(musicPrompt)/2, 30, false, 0, 0xFFFFFF);
					screenState = STATE_MUSIC_PROMPT;
				}
			}
			else if (screenState == STATE_MUSIC_PROMPT) {
				// Accepting the prompt turns music on, queues the menu MIDI and unlocks the title.
				MediaHelper.musicOn = true;
				MediaHelper.midiFileName = "Fz_.mid";
				introDone = true;
				screenState = STATE_TITLE;
			}
			else if (screenState == STATE_HELP && helpPage == 0) {
				// The panel is cleared first so the chosen topic replaces the list, and it is laid
				// out screenWidth - 20 wide and 300 high.
				game.textPanel.clear();
				if(helpTopicIndex==0)
				game.textPanel.showText(helpControls, GameCanvas.screenWidth-20, 300, false, 0, 0xFFFFF);
				else if(helpTopicIndex==1)
				game.textPanel.showText(helpWeapon, GameCanvas.screenWidth-20, 300, false, 0, 0xFFFFF);
				else if(helpTopicIndex==2)
				game.textPanel.showText(helpUpgrade, GameCanvas.screenWidth-20, 300, false, 0, 0xFFFFF);
				else if(helpTopicIndex==3)
				game.textPanel.showText(helpFusion, GameCanvas.screenWidth-20, 300, false, 0, 0xFFFFF);
				else if(helpTopicIndex==4)
				game.textPanel.showText(helpInlay, GameCanvas.screenWidth-20, 300, false, 0, 0xFFFFF);
				else if(helpTopicIndex==5)
				game.textPanel.showText(helpAutoHeal, GameCanvas.screenWidth-20, 300, false, 0, 0xFFFFF);
				// helpPage 0 is the topic list, and pages 1..6 map to topics 0..5. helpTopicIndex 3
				// gives page 4.
				helpPage = helpTopicIndex + 1;
			} else if (screenState == STATE_TITLE) {
				// The menu layout depends on GameCanvas.paid: the paid layout has the corner
				// screen at index 2, so music, help, about and overlay sit one index later than in
				// the unpaid layout.
				if(GameCanvas.paid){
				if (menuIndex == 0) {
					game.resetGame();
					// A new game resets play, sets mode 0 and level 0, then switches the canvas to
					// state 3.
					game.mode = 0;
					game.levelIndex = 0;
					GameCanvas.setState((byte)3);
				} else if (menuIndex == 1){
					// With a save present, continueRequested is raised before entering state 3.
					// Without one, the no-save screen offers a new game instead.
					if(game.hasSave)
					{
						continueRequested = true;
                    	GameCanvas.setState((byte)3);
					}else{
						// With no save the no-save screen opens, and in this layout
						// pendingSubScreen is set as well.
						screenState = STATE_NO_SAVE;
						pendingSubScreen = true;
					}
				} else if (menuIndex == 2) {
					screenState = STATE_CORNER;
				} else if (menuIndex == 3) {
					screenState = STATE_MUSIC;

				} else if (menuIndex == 4) {
					screenState = STATE_HELP;
				} else if (menuIndex == 5) {
					screenState = STATE_ABOUT;
				} else if (menuIndex == 6) {
					screenState = STATE_OVERLAY;
				}
				}else{
				// The unpaid new game uses mode 5 and turns continueAllowed off.
				if (menuIndex == 0) {
					game.resetGame();
					game.mode = 5;
					game.continueAllowed = false;
					game.levelIndex = 0;
					GameCanvas.setState((byte)3);
				} else if (menuIndex == 1){
					if(game.hasSave){
						// Continuing in the unpaid layout first turns off session.autoStart, then
						// follows the same path as the paid continue.
						game.session.autoStart = false;
						continueRequested = true;
                    	GameCanvas.setState((byte)3);
					}else{
						screenState = STATE_NO_SAVE;
					}
				} else if (menuIndex == 2) {
					screenState = STATE_MUSIC;

				} else if (menuIndex == 3) {
					screenState = STATE_HELP;
				} else if (menuIndex == 4) {
					screenState = STATE_ABOUT;
				} else if (menuIndex == 5) {
					screenState = STATE_OVERLAY;
				}
				}
			} else if (screenState == STATE_MUSIC) {
				// Confirm toggles music; turning it on also queues the menu MIDI, while turning it
				// off changes only the flag.
				if (MediaHelper.musicOn) {
					MediaHelper.musicOn = false;
				} else if (!MediaHelper.musicOn) {
					MediaHelper.musicOn = true;
					MediaHelper.midiFileName = "Fz_.mid";
				}
			}
			else if(screenState == STATE_NO_SAVE){
				// Confirming the no-save screen starts a new game with mode 0 and level 0,
				// whichever layout is in use.
				game.resetGame();
				game.mode = 0;
				game.levelIndex = 0;
				GameCanvas.setState((byte)3);
			}
			else if(screenState == STATE_CORNER){
			}
		}
		// 返回键（右软键）
		else if (keyCode == -7) {
			if (screenState == STATE_COPYRIGHT) {
				game.cursor.reset();
			}
			else if (screenState == STATE_MUSIC_PROMPT){
				// Declining the prompt unlocks the title and leaves the music setting unchanged.
				screenState = STATE_TITLE;
				introDone = true;
			}
			else if (screenState == STATE_MUSIC) {
				screenState = STATE_TITLE;
			} else if (screenState == STATE_NO_SAVE) {
				screenState = STATE_TITLE;
			} else if (screenState == STATE_HELP) {
				// From topic text, back returns to the list and moves the marker to row 0; from
				// the list, it clears the panel and goes back to the title.
				if (helpPage != 0) {
					helpTopicIndex = 0;
					helpPage = 0;
				} else {
					game.textPanel.clear();
					screenState = STATE_TITLE;
				}
			} else if (screenState == STATE_ABOUT) {
				// The panel is cleared so the about text is loaded again the next time the screen
				// opens.
				game.textPanel.clear();
				screenState = STATE_TITLE;
			}
		}
	}

}
