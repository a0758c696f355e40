package com.valvodex.generic;

/**
 * Gives a puzzle's progress from its save. Each app knows the save format of its own engine.
 */
public interface IPuzzleProgressCalculator {
    /**
     * @param puzzle the puzzle, with its save (null = no save)
     * @return 0 = not started, 100 = solved, in between while it is being solved
     */
    int calculatePuzzleProgress(GenVolumesManager.Puzzle puzzle);
}
