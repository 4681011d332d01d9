/*
 * Persists game settings, high scores and saved stage layouts in one MIDP record store, and builds
 * the walker array for the current level and stage. The static initializer sets default record ids
 * and opens the store. On an empty store, openStore adds ten records in a fixed order and keeps
 * the ids it gets back, then loads soundOn, vibrateOn and highScores. loadLevel either builds a
 * fixed walker layout or, for a resumed stage, reads one of three saved records and decodes it
 * through parseLevelObjects into GameCanvas.walkers. The public readers and writers catch and
 * print failures rather than throw them.
 */
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

public class SaveStore {
	/**
	 * Changing this name opens a different store, so existing saved data would no longer be found.
	 */
	private static final String RECORDSTORENAME = "SuperooNY2";

	/**
	 * Starts true, but openStore replaces it with the value read from the sound record as soon as
	 * the class loads.
	 */
	public static boolean soundOn = true;

	public static boolean vibrateOn = false;

	/**
	 * Five scores in descending order, as addHighScore keeps them; each is stored as two bytes, so
	 * the scores record is ten bytes long.
	 */
	public static int[] highScores = new int[] { 0, 0, 0, 0, 0 };

	/**
	 * Stays null if opening fails. The read and write helpers use it without a null check, so
	 * every later access then fails with an exception that the public wrappers catch and print.
	 */
	public static RecordStore recordStore;

	/**
	 * Each id names one record in the store; readRecord and writeRecord address records only
	 * through these fields.
	 */
	private static int soundRecordId, vibrateRecordId, alternateTilesRecordId,
			hardTilesRecordId, levelRecordId, normalTilesRecordId, scoresRecordId,
			normalWalkersRecordId, hardWalkersRecordId, alternateWalkersRecordId;

	// number of walkers per stage, three stages for each level
	public static byte[] levelCounts = { 4, 1, 1, 4, 3, 2, 3, 4, 3, 7, 4, 3, 8,
			7, 5 };

	static {

		// These defaults match the ids a fresh store hands out when openStore adds records in this
		// same order, with the first record getting id 1. They stay in use when the store already
		// holds records, because openStore then adds nothing.
		soundRecordId = 1;
		vibrateRecordId = 2;
		alternateTilesRecordId = 3;
		hardTilesRecordId = 4;
		levelRecordId = 5;
		normalTilesRecordId = 6;
		scoresRecordId = 7;
		normalWalkersRecordId = 8;
		hardWalkersRecordId = 9;
		alternateWalkersRecordId = 10;

		// openStore catches its own exceptions, so this outer catch only guards the call itself.
		try {
			openStore();
		} catch (Exception ex) {
			ex.printStackTrace();
			System.out.println("error in initrecordSore e = " + ex.toString());
		}

	}

	/**
	 * Clears the old walkers, then picks the current stage from the GameCanvas flags. The first
	 * stage is used when none of hardMode, normalSaved or alternateMap is set; the second
	 * when alternateMap is set and neither hardMode nor alternateSaved is; the third when
	 * hardMode is set without hardSaved. Any other combination for levels 1 to 5 counts
	 * as a resumed stage and is restored from a saved record.
	 */
	public static void loadLevel() {
		// Each slot is nulled before the array is dropped, so the old walkers are unreachable when
		// gc runs at the end.
		if (GameCanvas.walkers != null) {
			for (byte i = 0; i < GameCanvas.walkers.length; i++) {
				GameCanvas.walkers[i] = null;
			}
		}
		GameCanvas.walkers = null;
		// set when the stage has no fixed layout and is loaded from the saved records
		boolean empty = false;
		switch (GameCanvas.levelNumber) {
		case 1:
			if (!GameCanvas.hardMode && !GameCanvas.normalSaved && !GameCanvas.alternateMap) {
				// Walker arguments follow the order used in parseLevelObjects: x, y, kind,
				// images, range, health, layer and canTurn. First- and second-stage walkers here
				// can turn; third-stage walkers cannot.
				GameCanvas.walkers = new Walker[4];
				GameCanvas.walkers[0] = new Walker(248, 367, (byte) 1, GameCanvas.enemyImages, 40, (byte) 3, (byte) 1, true);
				GameCanvas.walkers[1] = new Walker(280, 399, (byte) 1, GameCanvas.enemyImages, 32, (byte) 3, (byte) 2, true);
				GameCanvas.walkers[2] = new Walker(584, 127, (byte) 1, GameCanvas.enemyImages, 16, (byte) 3, (byte) 1, true);
				GameCanvas.walkers[3] = new Walker(728, 111, (byte) 1, GameCanvas.enemyImages, 16, (byte) 3, (byte) 1, true);
				break;
			}
			if (!GameCanvas.hardMode && !GameCanvas.alternateSaved && GameCanvas.alternateMap) {
				GameCanvas.walkers = new Walker[1];
				GameCanvas.walkers[0] = new Walker(280, 367, (byte) 2, GameCanvas.enemyImages, 40, (byte) 4, (byte) 1, true);
				break;
			}
			if (GameCanvas.hardMode && !GameCanvas.hardSaved) {
				GameCanvas.walkers = new Walker[1];
				GameCanvas.walkers[0] = new Walker(232, 351, (byte) 0, GameCanvas.enemyImages, 48, (byte) 3, (byte) 1, false);
				break;
			}
			// Reached only when the current stage is marked resumed, so its layout comes from the
			// records below.
			empty = true;
			break;
		case 2:
			if (!GameCanvas.hardMode && !GameCanvas.normalSaved && !GameCanvas.alternateMap) {
				GameCanvas.walkers = new Walker[4];
				GameCanvas.walkers[0] = new Walker(264, 79, (byte) 1, GameCanvas.enemyImages, 32, (byte) 3, (byte) 1, true);
				GameCanvas.walkers[1] = new Walker(368, 127, (byte) 2, GameCanvas.enemyImages, 16, (byte) 4, (byte) 1, true);
				GameCanvas.walkers[2] = new Walker(616, 239, (byte) 2, GameCanvas.enemyImages, 8, (byte) 4, (byte) 1, true);
				GameCanvas.walkers[3] = new Walker(670, 79, (byte) 2, GameCanvas.enemyImages, 32, (byte) 4, (byte) 1, true);
				break;
			}
			if (!GameCanvas.hardMode && !GameCanvas.alternateSaved && GameCanvas.alternateMap) {
				GameCanvas.walkers = new Walker[3];
				GameCanvas.walkers[0] = new Walker(536, 367, (byte) 2, GameCanvas.enemyImages, 48, (byte) 4, (byte) 1, true);
				GameCanvas.walkers[1] = new Walker(408, 111, (byte) 2, GameCanvas.enemyImages, 24, (byte) 4, (byte) 1, true);
				GameCanvas.walkers[2] = new Walker(216, 175, (byte) 2, GameCanvas.enemyImages, 24, (byte) 4, (byte) 1, true);
				break;
			}
			if (GameCanvas.hardMode && !GameCanvas.hardSaved) {
				GameCanvas.walkers = new Walker[2];
				GameCanvas.walkers[0] = new Walker(312, 351, (byte) 0, GameCanvas.enemyImages, 16, (byte) 3, (byte) 1, false);
				GameCanvas.walkers[1] = new Walker(744, 351, (byte) 1, GameCanvas.enemyImages, 32, (byte) 4, (byte) 1, false);
				break;
			}
			empty = true;
			break;
		case 3:
			if (!GameCanvas.hardMode && !GameCanvas.normalSaved && !GameCanvas.alternateMap) {
				GameCanvas.walkers = new Walker[3];
				GameCanvas.walkers[0] = new Walker(380, 79, (byte) 2, GameCanvas.enemyImages, 24, (byte) 4, (byte) 1, true);
				GameCanvas.walkers[1] = new Walker(516, 159, (byte) 1, GameCanvas.enemyImages, 16, (byte) 3, (byte) 1, true);
				GameCanvas.walkers[2] = new Walker(660, 191, (byte) 2, GameCanvas.enemyImages, 8, (byte) 3, (byte) 1, true);
				break;
			}
			if (!GameCanvas.hardMode && !GameCanvas.alternateSaved && GameCanvas.alternateMap) {
				GameCanvas.walkers = new Walker[4];
				GameCanvas.walkers[0] = new Walker(368, 239, (byte) 3, GameCanvas.enemyImages, 24, (byte) 7, (byte) 1, true);
				GameCanvas.walkers[1] = new Walker(304, 175, (byte) 2, GameCanvas.enemyImages, 16, (byte) 4, (byte) 1, true);
				GameCanvas.walkers[2] = new Walker(248, 271, (byte) 1, GameCanvas.enemyImages, 16, (byte) 4, (byte) 1, true);
				GameCanvas.walkers[3] = new Walker(576, 175, (byte) 2, GameCanvas.enemyImages, 16, (byte) 4, (byte) 1, true);
				break;
			}
			if (GameCanvas.hardMode && !GameCanvas.hardSaved) {
				GameCanvas.walkers = new Walker[3];
				GameCanvas.walkers[0] = new Walker(336, 351, (byte) 0, GameCanvas.enemyImages, 16, (byte) 3, (byte) 1, false);
				GameCanvas.walkers[1] = new Walker(712, 351, (byte) 1, GameCanvas.enemyImages, 16, (byte) 5, (byte) 1, false);
				GameCanvas.walkers[2] = new Walker(824, 351, (byte) 2, GameCanvas.enemyImages, 24, (byte) 4, (byte) 1, false);
				break;
			}
			empty = true;
			break;
		case 4:
			if (!GameCanvas.hardMode && !GameCanvas.normalSaved && !GameCanvas.alternateMap) {
				GameCanvas.walkers = new Walker[7];
				GameCanvas.walkers[0] = new Walker(264, 191, (byte) 3, GameCanvas.enemyImages, 24, (byte) 3, (byte) 1, true);
				GameCanvas.walkers[1] = new Walker(328, 143, (byte) 3, GameCanvas.enemyImages, 16, (byte) 4, (byte) 1, true);
				GameCanvas.walkers[2] = new Walker(536, 95, (byte) 3, GameCanvas.enemyImages, 32, (byte) 7, (byte) 1, true);
				GameCanvas.walkers[3] = new Walker(568, 143, (byte) 2, GameCanvas.enemyImages, 16, (byte) 4, (byte) 1, true);
				GameCanvas.walkers[4] = new Walker(536, 239, (byte) 3, GameCanvas.enemyImages, 16, (byte) 4, (byte) 1, true);
				GameCanvas.walkers[5] = new Walker(688, 143, (byte) 2, GameCanvas.enemyImages, 48, (byte) 4, (byte) 1, true);
				GameCanvas.walkers[6] = new Walker(640, 399, (byte) 2, GameCanvas.enemyImages, 40, (byte) 4, (byte) 2, true);
				break;
			}
			if (!GameCanvas.hardMode && !GameCanvas.alternateSaved && GameCanvas.alternateMap) {
				GameCanvas.walkers = new Walker[4];
				GameCanvas.walkers[0] = new Walker(336, 79, (byte) 3, GameCanvas.enemyImages, 32, (byte) 3, (byte) 1, true);
				GameCanvas.walkers[1] = new Walker(376, 239, (byte) 2, GameCanvas.enemyImages, 24, (byte) 4, (byte) 1, true);
				GameCanvas.walkers[2] = new Walker(616, 367, (byte) 3, GameCanvas.enemyImages, 16, (byte) 3, (byte) 1, true);
				GameCanvas.walkers[3] = new Walker(288, 399, (byte) 1, GameCanvas.enemyImages, 32, (byte) 3, (byte) 2, true);
				break;
			}
			if (GameCanvas.hardMode && !GameCanvas.hardSaved) {
				GameCanvas.walkers = new Walker[3];
				GameCanvas.walkers[0] = new Walker(256, 351, (byte) 0, GameCanvas.enemyImages, 16, (byte) 3, (byte) 1, false);
				GameCanvas.walkers[1] = new Walker(456, 351, (byte) 0, GameCanvas.enemyImages, 32, (byte) 3, (byte) 1, false);
				GameCanvas.walkers[2] = new Walker(808, 351, (byte) 0, GameCanvas.enemyImages, 32, (byte) 3, (byte) 1, false);
				break;
			}
			empty = true;
			break;
		case 5:
			if (!GameCanvas.hardMode && !GameCanvas.normalSaved && !GameCanvas.alternateMap) {
				GameCanvas.walkers = new Walker[8];
				GameCanvas.walkers[0] = new Walker(160, 191, (byte) 3, GameCanvas.enemyImages, 8, (byte) 4, (byte) 1, true);
				GameCanvas.walkers[1] = new Walker(248, 127, (byte) 2, GameCanvas.enemyImages, 16, (byte) 3, (byte) 1, true);
				GameCanvas.walkers[2] = new Walker(264, 239, (byte) 2, GameCanvas.enemyImages, 16, (byte) 4, (byte) 1, true);
				GameCanvas.walkers[3] = new Walker(376, 287, (byte) 3, GameCanvas.enemyImages, 8, (byte) 4, (byte) 1, true);
				GameCanvas.walkers[4] = new Walker(456, 239, (byte) 2, GameCanvas.enemyImages, 16, (byte) 3, (byte) 1, true);
				GameCanvas.walkers[5] = new Walker(552, 271, (byte) 2, GameCanvas.enemyImages, 32, (byte) 4, (byte) 1, true);
				GameCanvas.walkers[6] = new Walker(760, 111, (byte) 3, GameCanvas.enemyImages, 0, (byte) 4, (byte) 1, true);
				GameCanvas.walkers[7] = new Walker(728, 367, (byte) 2, GameCanvas.enemyImages, 32, (byte) 3, (byte) 1, true);
				break;
			}
			if (!GameCanvas.hardMode && !GameCanvas.alternateSaved && GameCanvas.alternateMap) {
				GameCanvas.walkers = new Walker[7];
				GameCanvas.walkers[0] = new Walker(240, 367, (byte) 1, GameCanvas.enemyImages, 32, (byte) 4, (byte) 1, true);
				GameCanvas.walkers[1] = new Walker(224, 239, (byte) 2, GameCanvas.enemyImages, 16, (byte) 3, (byte) 1, true);
				GameCanvas.walkers[2] = new Walker(288, 191, (byte) 3, GameCanvas.enemyImages, 16, (byte) 4, (byte) 1, true);
				GameCanvas.walkers[3] = new Walker(488, 127, (byte) 2, GameCanvas.enemyImages, 16, (byte) 3, (byte) 1, true);
				GameCanvas.walkers[4] = new Walker(616, 127, (byte) 2, GameCanvas.enemyImages, 8, (byte) 3, (byte) 1, true);
				GameCanvas.walkers[5] = new Walker(552, 191, (byte) 3, GameCanvas.enemyImages, 8, (byte) 4, (byte) 1, true);
				GameCanvas.walkers[6] = new Walker(680, 239, (byte) 2, GameCanvas.enemyImages, 32, (byte) 3, (byte) 1, true);
				break;
			}
			if (GameCanvas.hardMode && !GameCanvas.hardSaved) {
				GameCanvas.walkers = new Walker[5];
				GameCanvas.walkers[0] = new Walker(234, 351, (byte) 0, GameCanvas.enemyImages, 16, (byte) 3, (byte) 1, false);
				GameCanvas.walkers[1] = new Walker(274, 351, (byte) 0, GameCanvas.enemyImages, 16, (byte) 3, (byte) 1, false);
				GameCanvas.walkers[2] = new Walker(658, 351, (byte) 0, GameCanvas.enemyImages, 32, (byte) 3, (byte) 1, false);
				GameCanvas.walkers[3] = new Walker(728, 351, (byte) 0, GameCanvas.enemyImages, 16, (byte) 3, (byte) 1, false);
				GameCanvas.walkers[4] = new Walker(840, 351, (byte) 0, GameCanvas.enemyImages, 16, (byte) 3, (byte) 1, false);
				break;
			}
			empty = true;
			break;
		// Level 6 has a layout only for the first stage and no resumed fallback, and levelCounts
		// has no entries for it; any other flag combination here leaves walkers null, as does a
		// level outside 1 to 6.
		case 6:
			if (!GameCanvas.hardMode && !GameCanvas.normalSaved && !GameCanvas.alternateMap) {
				GameCanvas.walkers = new Walker[4];
				GameCanvas.walkers[0] = new Walker(400, 191, (byte) 1, GameCanvas.enemyImages, 8, (byte) 3, (byte) 1, true);
				GameCanvas.walkers[1] = new Walker(496, 111, (byte) 1, GameCanvas.enemyImages, 8, (byte) 3, (byte) 1, true);
				GameCanvas.walkers[2] = new Walker(624, 271, (byte) 1, GameCanvas.enemyImages, 8, (byte) 3, (byte) 1, true);
				GameCanvas.walkers[3] = new Walker(624, 367, (byte) 2, GameCanvas.enemyImages, 32, (byte) 4, (byte) 1, true);
			}
			break;
		default:
			break;
		}
		if (empty) {
			// p indexes levelCounts, which holds three entries per level. For example, a resumed
			// second stage of level 3 gives p = 3 * 2 + 1 = 7, and levelCounts[7] = 4 walkers are
			// read from the alternate walkers record.
			byte p = (byte) (3 * (GameCanvas.levelNumber - 1));
			byte[] levelDat;
			if (!GameCanvas.hardMode && GameCanvas.alternateSaved && GameCanvas.alternateMap) {
				p++;
				levelDat = readAlternateWalkersRecord();
			} else if (GameCanvas.hardMode && GameCanvas.hardSaved) {
				p += 2;
				levelDat = readHardWalkersRecord();
			} else {
				// This branch covers a resumed first stage and reads the normal walkers record.
				levelDat = readNormalWalkersRecord();
			}
			// The array is sized from levelCounts, not from the record length, so the record must
			// hold at least 10 bytes per walker for parseLevelObjects to decode it.
			GameCanvas.walkers = new Walker[levelCounts[p]];
			// If the read failed, the array stays full of nulls.
			if (levelDat != null) {
				// Restored walkers are always built with canTurn false, whichever stage is
				// resumed.
				parseLevelObjects(levelDat, levelCounts[p], false);
			}
		}
		Runtime.getRuntime().gc();
		}

	/**
	 * Decodes len walkers, each packed into 10 bytes: x in bytes 0 and 1, range in bytes 2 and 3,
	 * health in byte 4, y in bytes 5 and 6, layer in byte 7, kind in byte 8 and state in byte 9.
	 * The two-byte fields are big-endian and unsigned. Each walker is
	 * written into GameCanvas.walkers, which must already have at least len slots.
	 */
	public static void parseLevelObjects(byte buffer[], byte len, boolean canTurn) {

		for (int i = 0; i < (10 * len); i += 10) {
			int x = 0;
			int y = 0;
			int range;
			byte layer, kind, state, health;

			// The high byte is shifted and masked to 16 bits and the low byte is masked to 0 to
			// 255, so negative bytes do not sign-extend. For example, bytes 0x01 and 0x2C give 256
			// + 44 = 300, and a high byte of 0x80 gives 32768 rather than a negative value.
			x = ((buffer[i + 0] << 8) & 0x0000FFFF) + (buffer[i + 1] & 0x000000FF);
			range = ((buffer[i + 2] << 8) & 0x0000FFFF) + (buffer[i + 3] & 0x000000FF);
			health = buffer[i + 4];
			y = ((buffer[i + 5] << 8) & 0x0000FFFF) + (buffer[i + 6] & 0x000000FF);
			layer = buffer[i + 7];
			kind = buffer[i + 8];
			state = buffer[i + 9];
			GameCanvas.walkers[(i / 10)] = new Walker(x, y, kind, GameCanvas.enemyImages, range, health, layer, canTurn);
			// state is assigned after construction, so the saved value replaces whatever the
			// constructor set.
			GameCanvas.walkers[(i / 10)].state = state;

		}
		
		// This runs as a second pass, after all walkers exist. Walkers whose health is zero or
		// below are marked inactive, and outside the third stage every walker is enabled.
		for(int i=0; i<len;i++) {
			if(GameCanvas.walkers[i].health <=0) {
				GameCanvas.walkers[i].active =false;
			}
			if(!GameCanvas.hardMode) {
				GameCanvas.walkers[i].canTurn= true;
			}
		}
	}

	/**
	 * Decodes five big-endian 16-bit scores. For example, bytes 0x03 and 0xE8 give 1000. If the
	 * record is missing or too short, the exception is printed and the remaining entries stay 0.
	 */
	public static final int[] readHighScores() {
		int[] scores = new int[highScores.length];
		
		try {
			byte[] dat = readRecord(scoresRecordId);
			for (byte i = 0; i < scores.length; i++) {
				scores[i] = (0x000000ff & dat[0 + (i) * 2]) << 8 | (0x000000ff & dat[1 + (i) * 2]);
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return scores;
	}

	/**
	 * Only a stored byte of 1 means on; any other value, or a failed read, returns false.
	 */
	public static final boolean readSoundOn() {
		boolean snd = false;
		try {
			byte[] dat = readRecord(soundRecordId);
			snd = dat[0] == 1 ? true : false;
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return snd;
	}

	public static final boolean readVibrateOn() {
		boolean vib = false;
		try {
			byte[] dat = readRecord(vibrateRecordId);
			vib = dat[0] == 1 ? true : false;
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return vib;
	}

	/**
	 * Returns 0 when the read fails; a fresh store also seeds this record with 0.
	 */
	public static final byte readLevelByte() {
		byte level = 0;
		try {
			byte[] dat = readRecord(levelRecordId);
			level = (byte) dat[0];
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return level;
	}

	/**
	 * Failures such as an invalid record id are passed to the caller, and a null recordStore
	 * raises NullPointerException here.
	 */
	private static final byte[] readRecord(int recordId) throws RecordStoreException {
		byte[] recordData = null;

		recordData = recordStore.getRecord(recordId);

		return recordData;
	}

	/**
	 * Returns null on any failure, which loadLevel checks before parsing; the other record readers
	 * below follow the same rule.
	 */
	public static final byte[] readNormalWalkersRecord() {
		byte[] dat = null;
		try {
			dat = readRecord(normalWalkersRecordId);
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return dat;
	}

	public static final byte[] readAlternateWalkersRecord() {
		byte[] dat = null;
		try {
			dat = readRecord(alternateWalkersRecordId);
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return dat;
	}

	public static final byte[] readNormalTilesRecord() {
		byte[] dat = null;
		try {
			dat = readRecord(normalTilesRecordId);
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return dat;
	}

	public static final byte[] readAlternateTilesRecord() {
		byte[] dat = null;
		try {
			dat = readRecord(alternateTilesRecordId);
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return dat;
	}

	public static final byte[] readHardWalkersRecord() {
		byte[] dat = null;
		try {
			dat = readRecord(hardWalkersRecordId);
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return dat;
	}

	public static final byte[] readHardTilesRecord() {
		byte[] dat = null;
		try {
			dat = readRecord(hardTilesRecordId);
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return dat;
	}

	/**
	 * Opens the store, creating it if absent. Records are added only when the store holds none, so
	 * existing saves are kept. Sound, vibrate, the alternate and hard tiles, level and the normal
	 * tiles get one byte each, taken from flag at offsets 1, 1, 3, 3, 0 and 3. Scores gets ten zero
	 * bytes, and the three walker records get ten zero bytes each.
	 */
	private static void openStore() {
		try {
			if (recordStore == null) {
				recordStore = RecordStore.openRecordStore(RECORDSTORENAME, true);
				System.out.println("record size avalible = "+recordStore.getSizeAvailable());
			}
			// On a fresh store both the sound and vibrate records are seeded with 1, so soundOn and
			// vibrateOn both read back as true.
			if (recordStore.getNumRecords() == 0) {
				// This value is replaced a few lines below when highScores is read back from the
				// store.
				highScores = new int[5];
				
				byte[] flag = new byte[]{0, 1, 1, -1};
				byte[] scores = new byte[]{0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00};
				byte b[] = new byte[10];
				soundRecordId = recordStore.addRecord(flag, 1, 1);
				vibrateRecordId = recordStore.addRecord(flag, 1, 1);
				alternateTilesRecordId = recordStore.addRecord(flag, 3, 1);
				hardTilesRecordId = recordStore.addRecord(flag, 3, 1);
				levelRecordId = recordStore.addRecord(flag, 0, 1);
				normalTilesRecordId = recordStore.addRecord(flag, 3, 1);
				scoresRecordId = recordStore.addRecord(scores, 0, scores.length);
				normalWalkersRecordId = recordStore.addRecord(b, 0, 10);
				hardWalkersRecordId = recordStore.addRecord(b, 0, 10);
				alternateWalkersRecordId = recordStore.addRecord(b, 0, 10);

			}

			// Runs on every open, so the in-memory flags always reflect the stored values rather
			// than the field defaults.
			soundOn = readRecord(soundRecordId)[0] == 1 ? true : false;
			vibrateOn = readRecord(vibrateRecordId)[0] == 1 ? true : false;
			highScores = readHighScores();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Ten zero bytes encode five scores of 0. The highScores field is not updated here.
	 */
	public static final void resetHighScores() {
		try {
			byte[] scores = new byte[10];
			writeRecord(scoresRecordId, scores);
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * Inserts newscore by carrying a value down the list. Whenever the carried value beats an
	 * entry, the two are swapped, and the value left at the end is dropped. For example, with 500,
	 * 300, 100, 0, 0 and a new score of 400, the list becomes 500, 400, 300, 100, 0. A tie never
	 * displaces an entry because the test is strict.
	 */
	public static final void addHighScore(int newscore) {
		int n, y = newscore;

		int[] scores = readHighScores();
		for (int i = 0; i < scores.length; i++) {
			if (y > scores[i]) {
				n = scores[i];
				scores[i] = y;
				y = n;
			}
		}

		// Each score is stored as a high byte then a low byte, matching readHighScores. Scores
		// above 65535 lose their upper bits. The highScores field is not refreshed here.
		byte[] scs = new byte[scores.length * 2];
		for (int i = 0; i < scores.length; i++) {
			// The shift binds tighter than the mask, so this takes bits 8 to 15 of the score.
			scs[0 + (i) * 2] = (byte) ((0x000000ff & scores[i] >> 8));
			scs[1 + (i) * 2] = (byte) ((0x000000ff & scores[i]));
		}
		try {
			writeRecord(scoresRecordId, scs);
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	public static final void saveSound(boolean soundOn) {
		try {
			byte[] dat = new byte[1];
			// Written as 1 or 0 so that readSoundOn reads it back with its equals-1 test.
			dat[0] = soundOn ? (byte) 1 : (byte) 0;
			writeRecord(soundRecordId, dat);
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	public static final void saveVibrate(boolean vibrateOn) {
		try {
			byte[] dat = new byte[1];
			dat[0] = vibrateOn ? (byte) 1 : (byte) 0;
			writeRecord(vibrateRecordId, dat);
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	public static final void saveLevel(byte level) {
		try {
			byte[] dat = new byte[1];
			dat[0] = (byte) level;
			writeRecord(levelRecordId, dat);
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * setRecord replaces the record's whole contents with datain. Any failure, including a null
	 * recordStore or null datain, is rethrown as RecordStoreException naming the record id.
	 */
	private static final void writeRecord(int recordId, byte[] datain) throws RecordStoreException {

		try {
			recordStore.setRecord(recordId, datain, 0, datain.length);
		} catch (Exception ex) {
			throw new RecordStoreException("error in seting recordId: " + recordId + "  dataIn = " + datain+" e = "+ex.toString());
		}
	}

	/**
	 * Takes the raw bytes as given; loadLevel decodes them with parseLevelObjects, so callers of
	 * this, saveAlternateWalkers and saveHardWalkers must use its 10-bytes-per-walker layout.
	 */
	public static final void saveNormalWalkers(byte[] value) {
		try {
			writeRecord(normalWalkersRecordId, value);
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	public static final void saveAlternateWalkers(byte[] value) {
		try {
			writeRecord(alternateWalkersRecordId, value);
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	public static final void saveNormalTiles(byte[] value) {
		try {
			writeRecord(normalTilesRecordId, value);
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	public static final void saveAlternateTiles(byte[] value) {
		try {
			writeRecord(alternateTilesRecordId, value);
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	public static final void saveHardWalkers(byte[] value) {
		try {
			writeRecord(hardWalkersRecordId, value);
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * Stores the bytes unchanged; readHardTilesRecord returns them as stored.
	 */
	public static final void saveHardTiles(byte[] value) {
		try {
			writeRecord(hardTilesRecordId, value);
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}
}
