/*
 * Fixed tables of the game: which image shows whom, the pages of each dialog, the heroes' start
 * values and the 41 cards (0-35 equipment, 36-40 gems).
 */
package unnamed;

public interface Constants {
    /**
     * Image of each dialog speaker: 0 to 2 the heroes, 3 the guide, 4 the king's officer and 5 to
     * 8 people of the maps.
     */
    int[] portraitImages = {17, 18, 19, 20, 21, 22, 23, 24, 25};
    /**
     * The speaker of each page, one array per dialog: 0 to 17 tutorials, 70 + m arriving on map m
     * and 82 to 91 the reports in the capital.
     */
    int[][] dialogSpeakers = {{3}, {3}, {3}, {3}, {3}, {3}, {3}, {3}, {3}, {3}, {3}, {3}, {3}, {3}, {3}, {3}, {3},
            {3}, {3}, {3}, {3}, {3}, {3}, {3}, {3}, {3}, {3}, {3}, {3}, {3}, {3}, {3}, {3}, {3}, {3}, {3}, {3}, {3},
            {3}, {3}, {3}, {3}, {3}, {3}, {3}, {3}, {3}, {3}, {3}, {3}, {3}, {3}, {3}, {3}, {3}, {3}, {3}, {3}, {3},
            {3}, {3}, {3}, {3}, {3}, {3}, {3}, {3}, {3}, {3}, {3}, {5, 0}, {6, 1}, {7, 2}, {8, 0}, {5, 1}, {6, 2},
            {7, 0}, {8, 1}, {5, 2}, {6, 0}, {7, 1}, {8, 2}, {4, 0}, {4, 1}, {4, 2}, {4, 0}, {4, 1}, {4, 2}, {4, 0},
            {4, 1}, {4, 2}, {4, 0}};
    int[] heroPortraits = {17, 18, 19};
    /**
     * Images of each hero type; entry 9 is the small icon beside the hero's cards.
     */
    int[][] heroIcons = {{27, 28, 29, 30, 31, 32, 33, 34, 35, 190}, {36, 37, 38, 39, 40, 41, 42, 43, 44, 191},
            {45, 46, 47, 48, 49, 50, 51, 52, 53, 192}};
    String[] serviceMenuText = {"王都", "事件汇报", "商店", "离开"};
    String[] heroNames = {"雷恩", "艾琳", "凯"};
    /**
     * Start values of each hero type: the five base values, then the skill groups it knows.
     */
    int[][] heroBaseStats = {{8, 5, 8, 3, 4}, {3, 4, 5, 9, 7}, {5, 9, 5, 4, 5}};
    int[][] heroSkillGroups = {{0, 1}, {3, 4}, {7, 10}};
    /**
     * The shop sells a card once the last open world-map cell is at least this one.
     */
    int[] itemUnlockLocation = {1, 2, 4, 6, 8, 10, 1, 2, 4, 6, 8, 10, 1, 2, 4, 6, 8, 10, 1, 2, 4, 6, 8, 10, 1, 2, 4,
            6, 8, 10, 1, 2, 4, 6, 8, 10, 2, 3, 5, 7, 9};
    /**
     * The map of each quest: m, or -m - 1 for a quest that ends on map m.
     */
    int[] questLocations = {0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, -1, -2, -3, -4, -5, -6, -7, -8, -9, -10, -11,
            -12};
    // per card: 0 weapon, 1 armour, 2 gem
    int[] cardParts = {0, 0, 0, 0, 0, 0, 1, 1, 1, 1, 1, 1, 0, 0, 0, 0, 0, 0, 1, 1, 1, 1, 1, 1, 0, 0, 0, 0, 0, 0, 1, 1,
            1, 1, 1, 1, 2, 2, 2, 2, 2};
    // per card: the hero type that can use it, -1 for gems
    int[] cardHeroTypes = {0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 2, 2, 2, 2, 2, 2,
            2, 2, 2, 2, 2, 2, -1, -1, -1, -1, -1};
    int[] cardPrices = {100, 250, 500, 900, 1500, 2400, 100, 250, 500, 900, 1500, 2400, 100, 250, 500, 900, 1500,
            2400, 100, 250, 500, 900, 1500, 2400, 100, 250, 500, 900, 1500, 2400, 100, 250, 500, 900, 1500, 2400, 200,
            300, 400, 500, 600};
    int[] cardSockets = {0, 1, 1, 2, 2, 3, 0, 1, 1, 2, 2, 3, 0, 1, 1, 2, 2, 3, 0, 1, 1, 2, 2, 3, 0, 1, 1, 2, 2, 3, 0,
            1, 1, 2, 2, 3, 0, 0, 0, 0, 0};
    /**
     * Per card, pairs of a Stats index and the amount the card adds to it.
     */
    int[][] cardBonuses = {{16, 5, 9, 0}, {16, 10, 9, 1}, {16, 15, 9, 2}, {16, 20, 9, 3}, {16, 25, 9, 4},
            {16, 30, 9, 5, 40, 1}, {17, 4, 11, 0}, {17, 8, 11, 1}, {17, 12, 11, 2}, {17, 16, 11, 3}, {17, 20, 11, 4},
            {17, 24, 11, 5, 40, 1}, {18, 5, 12, 0}, {18, 10, 12, 1}, {18, 15, 12, 2}, {18, 20, 12, 3}, {18, 25, 12, 4},
            {18, 30, 12, 5, 43, 1}, {19, 4, 13, 0}, {19, 8, 13, 1}, {19, 12, 13, 2}, {19, 16, 13, 3}, {19, 20, 13, 4},
            {19, 24, 13, 5, 43, 1}, {16, 4, 10, 0, 23, 0}, {16, 8, 10, 1, 23, 1}, {16, 12, 10, 2, 23, 2},
            {16, 16, 10, 3, 23, 3}, {16, 20, 10, 4, 23, 4}, {16, 24, 10, 5, 23, 5, 47, 1}, {17, 3, 22, 0},
            {17, 6, 22, 1}, {17, 9, 22, 2}, {17, 12, 22, 3}, {17, 15, 22, 4}, {17, 18, 22, 5, 47, 1}, {9, 2, 16, 5},
            {12, 2, 18, 5}, {11, 2, 14, 30}, {10, 2, 36, 3}, {13, 2, 27, 40}};
}
