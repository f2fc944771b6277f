/*
 * The values of a hero: 7 experience, 8 level from 0, 9 to 13 the five base values (strength,
 * agility, vitality, intellect, spirit), derived values up to 38 and 40 to 56 the skill groups,
 * stored one above the level shown.
 */
package unnamed;

public final class Stats {
    public int[] values = new int[57];

    /**
     * A new Stats with the armour, the weapon and the gems set in them applied: their base values
     * first, then the derived values from those, then their other bonuses.
     */
    public Stats combine(Hero hero, Card armor, Card weapon) {
        Stats result = new Stats();
        System.arraycopy(values, 0, result.values, 0, values.length);
        result.addBonuses(armor, true);
        result.addBonuses(weapon, true);
        result.refresh();
        result.addBonuses(armor, false);
        result.addBonuses(weapon, false);
        return result;
    }

    private void addBonuses(Card card, boolean baseValues) {
        if (card == null) {
            return;
        }
        addBonuses(card.id, baseValues);
        for (int i = 0; i < card.socketCount; i++) {
            if (card.sockets[i] != null) {
                addBonuses(card.sockets[i].id, baseValues);
            }
        }
    }

    private void addBonuses(int id, boolean baseValues) {
        int[] bonuses = Constants.cardBonuses[id];
        for (int i = 0; i < bonuses.length; i += 2) {
            if (bonuses[i] <= 13 == baseValues) {
                values[bonuses[i]] += bonuses[i + 1];
            }
        }
    }

    /**
     * Computes the derived values from the five base values and the level.
     */
    public void refresh() {
        int level = values[8];
        int strength = values[9];
        int agility = values[10];
        int vitality = values[11];
        int intellect = values[12];
        int spirit = values[13];
        values[14] = 40 + vitality * 8 + level * 10;
        values[15] = 10 + intellect * 5 + spirit * 2 + level * 4;
        values[16] = strength * 2 + agility / 2 + level * 2;
        values[17] = vitality + agility / 3 + level;
        values[18] = intellect * 2 + level * 2;
        values[19] = spirit + intellect / 3 + level;
        values[20] = agility + level;
        values[21] = 80 + agility / 2;
        values[22] = 5 + agility / 3;
        values[23] = 2 + agility / 4;
        // resistances are kept in twentieths
        for (int i = 27; i <= 32; i++) {
            values[i] = spirit * 4;
        }
        values[33] = vitality / 5;
        values[34] = spirit / 5;
        values[35] = vitality / 4;
        // percents
        values[36] = agility / 10;
        values[37] = vitality / 10;
        values[38] = strength / 20;
    }
}
