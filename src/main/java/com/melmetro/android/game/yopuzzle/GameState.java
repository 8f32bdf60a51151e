/*
 * Holds one puzzle session: the album being played, the game type and mode, level, score, time and
 * the current board layout. It saves and restores the session as an encoded JSON file. initGame()
 * or loadGame() fills the session, then configureLevel() derives rows, cols, shape, distortion,
 * rotation, style and the level time from the game type, the mode and how far the level is through
 * the album. nextLevel() advances and reconfigures, and recordLevelResult() scores a finished
 * level with the same multiplier that set its time budget. A game restored with puzzle data keeps
 * its saved board for the first configureLevel() call only.
 */
package com.melmetro.android.game.yopuzzle;

import android.content.Context;

import com.melmetro.android.game.yopuzzle.util.Digest;

import java.io.File;
import java.io.FileOutputStream;
import java.io.RandomAccessFile;
import java.util.Random;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GameState {

    /**
     * Set by loadGame() when puzzle data is present; configureLevel() consumes it once so the
     * saved layout is not recomputed.
     */
    public boolean restored;
    /**
     * Null until loadGame() or the first saveGame(), which then creates a name in the app's files
     * directory.
     */
    public String filePath;
    public long timeStamp;
    private Context context;
    public int gameType;
    public int gameMode;
    public int currentLevel;
    public int totalScore;
    public int totalTime;
    /**
     * 0 in modes 1 and 2, so computeScore() adds no time bonus there.
     */
    public int levelTime; // 本关时间
    public int lastScore; // 前一关分数
    /**
     * Level count, taken from the album's file count; level divided by it gives the progress
     * percentage that sizes the board.
     */
    public int pieceTotal;
    public int background;
    public Album albumInfo;
    public BoardConfig customSettings;
    private Random random;

    public int cut;
    public int pieceCount; // 拼块数（不用）
    public int rows; // 棋盘行数
    public int cols;
    public int distortion; // 拼块齿突数
    public int style; // 拼块形状
    public int rotation; // 1，开启旋转，0，无旋转
    public int tileSize; // 24,32像素
    public int shape;

    /**
     * Saved piece array from the puzzle data, set only by loadGame().
     */
    public JSONArray pieces;

    /**
     * Shape values configureSimple() steps through, one per level, wrapping back to the start.
     */
    private final static int[] pieceSequence = new int[] { 0, 1, 2, 3, 5, 7,
            10, 15, 17, 20, 21, 30 };

    /**
     * Returns the entry after ps, or the first entry when ps is the last. A value not in the table
     * leaves idx at -1, so it also maps to 0. For example 5 gives 7, and 30 gives 0.
     */
    private int nextInSequence(int ps) {
        int idx = -1;
        for (int k = 0; k < pieceSequence.length; k++) {
            if (pieceSequence[k] == ps) {
                idx = k;
                break;
            }
        }
        if (idx + 1 < pieceSequence.length) {
            return pieceSequence[idx + 1];
        }
        return pieceSequence[0];
    }

    /**
     * Picks a multiplier from the game type (1.0 for unlisted types such as 3), adds 0.15 for more
     * than two distortion bumps and 0.315 with rotation, then fills result with a minimum score, a
     * step budget and a time budget. Integer division applies in (rows + cols) / 2 and board / 9.
     * For a 3x4 board of type 2 with no extras the multiplier is 2.0 and result is {3*12*2-7,
     * (int)(12*pi*2*1), (int)(12*pi*pi*2)+7} = {65, 75, 243}.
     */
    private float computeMultiplier(int[] result) { 
        float multiplier = 1.0f;
        if (result == null || result.length < 3) {
            return multiplier;
        }
        switch (gameType) {
            case 4:
                multiplier = 1.15f;
                break;
            case 1:
                multiplier = 1.2f;
                break;
            case 2:
                multiplier = 2.0f;
                break;
            case 5:
                multiplier = 1.5f;
                break;
            case 6:
                multiplier = 1.3f;
                break;
            case 7:
                multiplier = 1.2f;
                break;
            case 8:
                multiplier = 1.7f;
                break;
        }
        if (distortion > 2) {
            multiplier += 0.15f;
        }
        if (rotation == 1) {
            multiplier += 0.315f;
        }
        int board = this.rows * this.cols;
        result[0] = (int) ((this.rows + this.cols) / 2 * board * multiplier - (this.rows + this.cols)); 
        result[1] = (int) (board * Math.PI * multiplier * (board / 9));
        result[2] = (int) (board * Math.PI * Math.PI * multiplier) + (this.rows + this.cols);
        return multiplier;
    }

    /**
     * Adds to the minimum score half of the step budget left after steps divided by the
     * multiplier, plus a weighted share of the time budget left, and floors that sum at the
     * minimum. In timed levels it then adds levelTime minus time, which is negative on overrun.
     * For the 3x4 example with 60 steps and time 200: 65 + (int)(45 * 0.5) + (int)(43 * 2 *
     * 0.1575) = 65 + 22 + 13 = 100, plus 243 - 200 gives 143.
     */
    private int computeScore(int time, int steps) { 
        int[] base = new int[3];
        float multiplier = computeMultiplier(base);
        int score = base[0] + (int) ((base[1] - steps / multiplier) * 0.5f)
                + (int) ((base[2] - time) * multiplier * 0.315f * 0.5f);
        if (score < base[0]) {
            score = base[0];
        }
        if (this.levelTime > 0) {
            score += this.levelTime - time;
        }
        return score;
    }

    /**
     * Types 1 and 6 vary shape and distortion, 2, 3, 4, 7 and 8 use plain pieces, and 5 steps
     * through shapes; any other type leaves the previous layout.
     */
    private void applyGameType(int gameType, int gameMode, int level, int total) {
        switch (gameType) {
            case 1:
            case 6:
                this.configureDistorted(gameMode, level, total);
                break;
            case 2:
            case 3:
            case 4:
            case 7:
            case 8:
                this.configureStandard(gameMode, level, total);
                break;
            case 5:
                this.configureSimple(gameMode, level, total);
                break;
        }
    }

    // 无齿突、无旋转的拼块设置
    private void configureStandard(int mode, int level, int total) {
        this.style = 2;
        this.rotation = 0;
        this.shape = 0;
        this.distortion = 0;
        // Progress in percent; for example level 4 of 30 is 13.3, which gives a 4x4 board in mode
        // 0. Mode 0 grows from 3x3 to 8x8 in ten-point steps and sets a time budget. Mode 1 grows
        // only to 5x5 with no time limit. Mode 2 copies the custom settings.
        float percent = (float) level / total * 100;

        if (mode == 0) {
            if (percent <= 5) {
                this.rows = 3;
                this.cols = 3;
            } else if (percent <= 10) {
                this.rows = 3;
                this.cols = 4;
            } else if (percent <= 20) {
                this.rows = 4;
                this.cols = 4;
            } else if (percent <= 30) {
                this.rows = 4;
                this.cols = 5;
            } else if (percent <= 40) {
                this.rows = 5;
                this.cols = 5;
            } else if (percent <= 50) {
                this.rows = 5;
                this.cols = 6;
            } else if (percent <= 60) {
                this.rows = 6;
                this.cols = 6;
            } else if (percent <= 70) {
                this.rows = 6;
                this.cols = 7;
            } else if (percent <= 80) {
                this.rows = 7;
                this.cols = 7;
            } else if (percent <= 90) {
                this.rows = 7;
                this.cols = 8;
            } else {
                this.rows = 8;
                this.cols = 8;
            }

            // Called after rows and cols are set, since computeMultiplier() reads them to size the
            // time budget.
            int[] base = new int[3];
            computeMultiplier(base);
            this.levelTime = base[2];
        } else if (mode == 1) {
            this.levelTime = 0;
            if (percent <= 30) {
                this.rows = 3;
                this.cols = 3;
            } else if (percent <= 50) {
                this.rows = 3;
                this.cols = 4;
            } else if (percent <= 70) {
                this.rows = 4;
                this.cols = 4;
            } else if (percent <= 90) {
                this.rows = 4;
                this.cols = 5;
            } else {
                this.rows = 5;
                this.cols = 5;
            }
            // Overrides the percentage choice for the first levels: levels 1 and 2 use 2x2 and
            // levels 3 and 4 use 2x3.
            if (level < 3) {
                this.rows = 2;
                this.cols = 2;
            } else if (level < 5) {
                this.rows = 2;
                this.cols = 3;
            }
        } else if (mode == 2) {
            this.levelTime = 0;
            // Mode 2 reads customSettings, which initGame() or loadGame() must have filled.
            this.style = this.customSettings.style;
            this.rows = this.customSettings.rows;
            this.cols = this.customSettings.cols;
        }
    }

    // 形状和齿突随关卡变化的拼块设置
    private void configureDistorted(int mode, int level, int total) {
        // Same board steps as configureStandard(), but the shape follows the level and distortion
        // grows past level 40.
        float percent = level / (float) total * 100;

        this.rotation = 0; // 无旋转标志
        this.style = 2;
        this.tileSize = 24;

        if (mode == 0) {
            if (percent <= 5) {
                this.rows = 3;
                this.cols = 3;
            } else if (percent <= 10) {
                this.rows = 3;
                this.cols = 4;
            } else if (percent <= 20) {
                this.rows = 4;
                this.cols = 4;
            } else if (percent <= 30) {
                this.rows = 4;
                this.cols = 5;
            } else if (percent <= 40) {
                this.rows = 5;
                this.cols = 5;
            } else if (percent <= 50) {
                this.rows = 5;
                this.cols = 6;
            } else if (percent <= 60) {
                this.rows = 6;
                this.cols = 6;
            } else if (percent <= 70) {
                this.rows = 6;
                this.cols = 7;
            } else if (percent <= 80) {
                this.rows = 7;
                this.cols = 7;
            } else if (percent <= 90) {
                this.rows = 7;
                this.cols = 8;
            } else {
                this.rows = 8;
                this.cols = 8;
                this.rotation = 1;
            }

            // Up to level 40 the shape is the level number; past 40 it wraps (level 45 gives shape
            // 5) and each level adds one bump to the current distortion. Reaching 8 turns on
            // rotation and draws a random distortion 0-7 and shape 0-39.
            this.shape = level;
            if (level > 40) {
                this.shape = level % 40;
                this.distortion++;
                if (this.distortion >= 8) {
                    this.rotation = 1;
                    this.distortion = random.nextInt(8);
                    this.shape = random.nextInt(40);
                }
            } else {
                this.distortion = 1;
            }

            // Computed after distortion and rotation are settled, since both raise the multiplier
            // and with it the time budget.
            int[] base = new int[3];
            computeMultiplier(base);
            this.levelTime = base[2];
        } else if (mode == 1) {
             if (percent <= 30) {
                this.rows = 3;
                this.cols = 3;
            } else if (percent <= 50) {
                this.rows = 3;
                this.cols = 4;
            } else if (percent <= 70) {
                this.rows = 4;
                this.cols = 4;
            } else if (percent <= 90) {
                this.rows = 4;
                this.cols = 5;
            } else {
                this.rows = 5;
                this.cols = 5;
            }

            if (level < 3) {
                this.rows = 2;
                this.cols = 2;
            } else if (level < 5) {
                this.rows = 2;
                this.cols = 3;
            }
            // Zeroed before the level-40 check below, so levels past 40 get distortion 1 and shape
            // level % 40.
            this.distortion = 0;
            this.levelTime = 0;

            this.rotation = 0;
            // Mode 1 uses 32, the same size configureLevel() picks for restored mode 1 games.
            this.tileSize = 32;
            this.shape = level;
            if (level > 40) {
                this.shape = level % 40;
                this.distortion++;
                if (this.distortion >= 8) {
                    this.distortion = random.nextInt(8);
                    this.shape = random.nextInt(40);
                }
            }
        } else if (mode == 2) {
            this.levelTime = 0;
            this.shape = this.customSettings.shape;
            // A negative custom shape asks for a random shape 0-39.
            if (this.shape < 0) {
                this.shape = random.nextInt(40);
            }
            this.rotation = this.customSettings.rotation;
            this.style = this.customSettings.style;
            this.rows = this.customSettings.rows;
            this.cols = this.customSettings.cols;
            this.distortion = this.customSettings.distortion;
        }
    }

    // 形状按序列递进、无齿突的拼块设置
    private void configureSimple(int mode, int level, int total) {
        float percent = level / (float) total * 100;

        // Steps from the shape left by the previous level, so each level moves one place along
        // pieceSequence. Level 1 of 30 is 3.3 percent and is reset to shape 0 below, so level 2
        // then gets 1.
        this.shape = nextInSequence(this.shape);
        this.distortion = 0; // 突起数目设置为0
        this.style = 2;
        this.rotation = 0;
        if (mode == 0) {
            if (percent <= 5) {
                this.rows = 3;
                this.cols = 3;
                if (level == 1) // 简单模式第一关是正常拼图
                    this.shape = 0;
            } else if (percent <= 10) {
                this.rows = 3;
                this.cols = 4;
            } else if (percent <= 20) {
                this.rows = 4;
                this.cols = 4;
            } else if (percent <= 40) {
                this.rows = 4;
                this.cols = 5;
            } else if (percent <= 65) {
                this.rows = 5;
                this.cols = 5;
            } else if (percent <= 90) {
                this.rows = 5;
                this.cols = 6;
            } else {
                this.rows = 6;
                this.cols = 6;
            }

            int[] base = new int[3];
            computeMultiplier(base);
            this.levelTime = base[2];
        } else if (mode == 1) {
            this.levelTime = 0;
            // Mode 1 grows only from 3x3 to 4x4, after the same first-level overrides as the other
            // layouts.
            if (percent <= 70) {
                this.rows = 3;
                this.cols = 3;
            } else if (percent <= 90) {
                this.rows = 3;
                this.cols = 4;
            } else {
                this.rows = 4;
                this.cols = 4;
            }
            if (level < 3) {
                this.rows = 2;
                this.cols = 2;
            } else if (level < 5) {
                this.rows = 2;
                this.cols = 3;
            }
        } else if (mode == 2) {
            this.levelTime = 0;
            this.style = this.customSettings.style;
            this.rows = this.customSettings.rows;
            this.cols = this.customSettings.cols;
        }
    }

    /**
     * The context supplies the files directory used by saveGame().
     */
    public GameState(Context ctx) {
        this.context = ctx;
        this.random = new Random();
    }

    /**
     * The first call after a restore keeps the board loaded from the save and only picks the tile
     * size, 32 in mode 1 and 24 otherwise; every later call recomputes the layout for
     * currentLevel.
     */
    public void configureLevel() {
        if (this.restored) {
            this.tileSize = this.gameMode == 1 ? 32 : 24;
            this.restored = false;
        } else {
            this.applyGameType(this.gameType, this.gameMode, this.currentLevel,
                this.pieceTotal);
        }
    }

    /**
     * Returns d when data is null, or when the key is missing or cannot be read as an int.
     */
    private int optInt(JSONObject data, String key, int d) {
        if (data == null)
            return d;
        try {
            return data.getInt(key);
        } catch (JSONException e) {
            e.printStackTrace();
            return d;
        }
    }

    /**
     * Starts at level 1 with zero score and time, taking the level count from the album's file
     * count; the board layout is left to configureLevel().
     */
    public void initGame(int gameType, int gameMode, int pieceCount,
            Album sourceAlbum, BoardConfig boardSettings) {
        this.albumInfo = sourceAlbum;
        this.customSettings = boardSettings;
        this.gameMode = gameMode;
        this.gameType = gameType;
        this.pieceCount = pieceCount;
        this.pieceTotal = sourceAlbum.files;
        this.totalScore = 0;
        this.totalTime = 0;
        this.currentLevel = 1;
    }

    /**
     * Reads the whole file, decodes it with ApiClient.decode() and parses it. Returns false for a
     * missing or empty file, a failed decode or unparseable JSON; once parsed, missing fields fall
     * back to defaults and it returns true. filePath is set before reading, so a later save
     * overwrites this file.
     */
    public boolean loadGame(String path) {
        File file = new File(path);
        if (!file.exists()) {
            return false;
        }
        this.filePath = path;
        JSONObject data = null;
        try {
            RandomAccessFile f = new RandomAccessFile(file, "r");
            byte[] bin = new byte[(int) f.length()];
            f.readFully(bin);
            f.close();
            String contents = new String(bin);
            if (contents.length() == 0) {
                return false;
            }
            contents = ApiClient.decode(contents);
            if (contents == null) {
                return false;
            }
            data = new JSONObject(contents);
            this.timeStamp = data.getLong("TimeStamp");
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (data == null) {
            return false;
        }

        // One try covers both objects, so an error in the album fields also skips the puzzle data
        // and restored is not set.
        try {
            JSONObject album = data.getJSONObject("AlbumInfo");
            this.albumInfo = new Album();
            this.albumInfo.type = optInt(album, "source", 0);
            this.albumInfo.id = album.getString("id");
            this.albumInfo.name = album.getString("title");
            this.albumInfo.files = optInt(album, "files", 0);
            this.pieceTotal = this.albumInfo.files;

            JSONObject puzzle = data.getJSONObject("PuzzleData");
            if (puzzle != null) {
                this.shape = puzzle.getInt("Shape");
                this.style = puzzle.getInt("Style");
                this.rows = puzzle.getInt("Rows");
                this.cols = puzzle.getInt("Cols");
                this.distortion = puzzle.getInt("Distortion");
                this.rotation = puzzle.getInt("Rotation");
                this.cut = puzzle.getInt("Cut");
                this.pieces = puzzle.getJSONArray("Pieces");
                // Marks the saved layout for configureLevel() to keep.
                this.restored = true;
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        this.totalScore = optInt(data, "TotalScore", 0);
        this.totalTime = optInt(data, "TotalTime", 0);
        this.gameType = optInt(data, "Game", 0);
        this.gameMode = optInt(data, "GameMode", 0);
        // The level defaults to 1 when absent.
        this.currentLevel = optInt(data, "CurrentLevel", 1);
        this.levelTime = optInt(data, "LevelTime", 0);
        this.background = optInt(data, "Background", 0);

        // Custom settings are read only in mode 2, matching what saveGame() writes.
        if (this.gameMode == 2) {
            try {
                JSONObject bs = data.getJSONObject("CustomSettings");
                this.customSettings = new BoardConfig();
                this.customSettings.shape = optInt(bs, "shape", 0);
                this.customSettings.rows = optInt(bs, "rows", 0);
                this.customSettings.cols = optInt(bs, "cols", 0);
                this.customSettings.rotation = optInt(bs, "rotation", 0);
                this.customSettings.style = optInt(bs, "style", 0);
                this.customSettings.distortion = optInt(bs, "distortion", 0);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        return true;
    }

    /**
     * Writes the session as JSON, encoded with ApiClient.encode(), to filePath. Returns 0, or -1
     * on any failure. A first save names the file from a hash of the type, mode, album and a
     * random number, so new games of one album get separate files; later saves overwrite it.
     * puzzle, when given, is stored as PuzzleData for loadGame() to restore.
     */
    public int saveGame(JSONObject puzzle) {
        if (this.filePath == null) {
            String seed = String.format("game_%d_%d_%d_%s_%f.yo", this.gameType,
                this.gameMode, this.albumInfo.type, this.albumInfo.id,
                Math.random());
            seed = Digest.hash(seed);
            this.filePath = this.context.getFilesDir().getAbsolutePath() + File.separator + seed +".yo";
            
        }
        JSONObject data = new JSONObject();
        try {
            JSONObject album = new JSONObject();
            album.put("source", this.albumInfo.type);
            album.put("id", this.albumInfo.id);
            album.put("title", this.albumInfo.name);
            album.put("files", this.albumInfo.files);
            data.put("AlbumInfo", album);
            data.put("Background", this.background);
            data.put("TotalScore", this.totalScore);
            data.put("TotalTime", this.totalTime);
            data.put("Game", this.gameType);
            data.put("GameMode", this.gameMode);
            data.put("CurrentLevel", this.currentLevel);
            data.put("LevelTime", this.levelTime);
            if (this.gameMode == 2) {
                JSONObject bs = new JSONObject();
                bs.put("shape", this.customSettings.shape);
                bs.put("rows", this.customSettings.rows);
                bs.put("cols", this.customSettings.cols);
                bs.put("rotation", this.customSettings.rotation);
                bs.put("style", this.customSettings.style);
                bs.put("distortion", this.customSettings.distortion);
                data.put("CustomSettings", bs);
            }
            // Refreshed on every save and kept in the field as well.
            this.timeStamp = System.currentTimeMillis();
            data.put("TimeStamp", this.timeStamp);
            if (puzzle != null) {
                data.put("PuzzleData", puzzle);
            }
            String str = data.toString();
            str = ApiClient.encode(str);
            try (FileOutputStream s = new FileOutputStream(this.filePath)) {
                s.write(str.getBytes());
            }
        } catch (Exception e) {
            e.printStackTrace();
            return -1;
        }
        return 0;
    }

    /**
     * The save path followed by *.png, the same naming deleteSaveFile() matches when removing
     * images.
     */
    public String getPngPattern() {
        StringBuilder pattern = new StringBuilder();
        pattern.append(this.filePath).append("*.png");
        return pattern.toString();
    }

    /**
     * Deletes the current save and its images; returns false when the game has never been saved or
     * loaded.
     */
    public boolean deleteCurrentSave() {
        return this.deleteSaveFile(this.filePath);
    }

    /**
     * A null path returns false without deleting anything. The result reflects only the deletion
     * of path.
     */
    public boolean deleteSaveFile(String path) {
        if (path == null) {
            return false;
        }
        File f = new File(path);
        // The images stored next to the save match its pattern: its name, anything, then .png.
        File[] images = f.getAbsoluteFile().getParentFile().listFiles();
        // listFiles() gives null on an I/O error or when the parent is not a directory, which is
        // treated as no images.
        for (File image : images == null ? new File[0] : images) {
            if (image.getName().startsWith(f.getName()) && image.getName().endsWith(".png")) {
                image.delete();
            }
        }
        return f.delete();
    }

    /**
     * The level is not checked against pieceTotal; past 100 percent the layouts pick their largest
     * board.
     */
    public void nextLevel() {
        this.currentLevel++;
        this.configureLevel();
    }

    /**
     * Must run before nextLevel(), since computeScore() reads this level's rows, cols, distortion,
     * rotation and levelTime.
     */
    public void recordLevelResult(int time, int steps) { // 拼图完成时储存
                                                         // 当前分数/总分/时间
        this.lastScore = this.computeScore(time, steps);
        this.totalScore += this.lastScore;
        this.totalTime += time;
    }
}
