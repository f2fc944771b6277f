/*
 * A member of the party: its base values, the values with its gear, the points it can still
 * spend, and the weapon and armour it wears.
 */
package unnamed;

public final class Hero {
    public int type;
    public String name;
    public Stats baseStats = new Stats();
    public Stats totalStats;
    public int statPoints;
    public int skillPoints;
    public Card weapon;
    public Card armor;

    public Hero(int type) {
        this.type = type;
        name = Constants.heroNames[type];
        System.arraycopy(Constants.heroBaseStats[type], 0, baseStats.values, 9, 5);
        for (int i = 0; i < Constants.heroSkillGroups[type].length; i++) {
            baseStats.values[40 + Constants.heroSkillGroups[type][i]] = 1;
        }
        statPoints = 5;
        skillPoints = 3;
        updateStats();
    }

    /**
     * Recomputes the base values' derived values and the totals with the worn cards.
     */
    public void updateStats() {
        baseStats.refresh();
        totalStats = baseStats.combine(this, armor, weapon);
    }
}
