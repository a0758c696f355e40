package com.valvodex.sudoku;

import com.valvodex.generic.GenLocalVolumesManager;
import com.valvodex.generic.GenVolumesManager;
import com.valvodex.generic.GenericApplication;

import java.io.IOException;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.xpath.XPathExpressionException;

import org.xml.sax.SAXException;

/**
 * The Sudoku app: its volumes come from the app's assets.
 */
public class SudApplication extends GenericApplication {

    @Override
    protected void builtinVolumes() throws ParserConfigurationException, IOException, SAXException, XPathExpressionException {
        GenLocalVolumesManager.getSharedManager().load();
    }

    /**
     * The engine's save is "netMoves,redoCount,solved,playSeconds"; the puzzle is solved when the
     * net moves reach its size.
     */
    @Override
    public int calculatePuzzleProgress(GenVolumesManager.Puzzle puzzle) {
        String save = puzzle.getSave();
        if (save == null) {
            return 0;
        }
        String[] fields = save.split(",");
        if (fields[2].equals("1")) {
            return 100;
        }
        return Math.min(99, Math.max(1, Integer.parseInt(fields[0]) * 100 / puzzle.getSize()));
    }
}
