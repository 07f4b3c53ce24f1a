package calvitec.com.game.anzhi;

import app.gfx.UiPainter;

class Shop {
    public Spawner[] slots;
    public int gold;
    public int discount;

    Shop() {
        // slots[1] stays null until init supplies it, so tryPlace needs init first.
        slots = new Spawner[2];
        slots[0] = new Spawner();
        slots[0].init(20);
    }

    // Returns 0 on success, 1 if the target is full, 2 if the entry is empty.
    public int tryPlace(int index) {
        int kind = slots[0].getType(index);
        if (kind == 0) {
            return 2;
        }
        if (slots[1].isFull()) {
            return 1;
        }
        // Stacking kinds are added by kind. Others copy the whole entry into slots[1]. Either way
        // the source entry gives up 1.
        boolean stacking = slots[0].isStacking(kind);
        int cost = slots[0].getTimer(index);
        if (stacking) {
            slots[1].addItem(kind, 1);
            slots[0].takeFromEntry(index, 1);
        } else {
            int[] entry = slots[0].getRow(index);
            slots[1].addEntry(entry);
            slots[0].takeFromEntry(index, 1);
        }
        gold = gold - cost;
        return 0;
    }

    public void init(Spawner stock, Spawner bag, int seq, int seq2, int discountLevel, int seq3) {
        // If the stock or the bag is null, the shop is left as it was.
        if (!(stock != null && bag != null))
            return;
        slots[0] = stock;
        slots[1] = bag;
        gold = 0;
        // Each discount level takes off 8. For example, level 2 gives 84. The title shows only
        // when this drops below 100.
        discount = 100 - discountLevel * 8;
        if (discount < 100)
            UiPainter.showTitle("所有物品" + String.valueOf(discount) + "折!");
    }
}
