/*
 * Holds the state of one loaded level in static fields: a fixed table of actors, the player, the
 * camera origin, the exit rectangle and two trigger lists. Loading clears the tables, reads a map,
 * then walks the map's tile kinds twice, once to spawn actors and once to build the exit and
 * triggers. Each frame update advances every actor, removes spent ones, fires at most one hint
 * trigger under the player and eases the camera toward the player. drawActors paints only actors
 * near the view, and actor coordinates are shifted right by 8 to get pixels before any view test.
 */
import java.util.Vector;

public class LevelManager {
    /**
     * Null slots are free; addActor fills the lowest free slot, so slot order is also update and
     * draw order.
     */
    public static Actor[] actors = null;
    /**
     * Set whenever an actor of kind 0 is added or updated; updateCamera and the trigger loop read
     * it without a null check, so a kind 0 actor must exist before update runs.
     */
    public static Actor player = null;
    public static SpriteSheet[] sheets = null;
    /**
     * Top-left corner of the visible 240 by 320 area in map pixels, kept in range by updateCamera.
     */
    public static int viewX = 0;
    public static int viewY = 0;

    // Выход с уровня (клетка 44) и размеры для контакта
    public static int exitX = 0;
    /**
     * Pixel position of the exit tile's top-left corner.
     */
    public static int exitY = 0;
    public static int exitWidth = 0;
    public static int exitHeight = 0;

    // Триггеры уровня
    public static Vector switchTriggers = new Vector();
    public static Vector contactTriggers = new Vector();
    /**
     * One flag per hint kind 0 to 10, indexed by the trigger's index; clearLevel leaves these
     * flags as they are, so they carry over from one level to the next.
     */
    public static boolean[] triggered = new boolean[]{false, false,false,false,false,false,false,false,false,
            false,false};
    /**
     * Kind of the last hint trigger that fired, matching an entry of helpTexts; -1 until one
     * fires.
     */
    public static int triggeredIndex =-1;
    // Тексты подсказок
    public static String[] helpTexts = {"<Инструкция> \n влево(4), вправо (6),(2) прыжок, ползти ,пригнуться (8)",
                                  "< Обозначение цветов >\n голубым отмечаются открытые двери, красным закрытые двери, открыть двери можно ударом.",
                                  "<Инструкция> \n лестница может помочь главному герою залезть на самый верх, чтобы  залезть на лестницу  нажмите кнопку (2). Если нажать и удерживать кнопку  (8) ваш герой может подлезть под препятствие. ",
                                   "Совет по игре, ищите ключи тщательно на каждом уровне!",
                                   "<Инструкция> \n Главный герой очень прыгучий пацан,но вы должны волноваться за него ,так как он может упасть в яму и умереть.",
                                   "<Инструкция>  Если на уровне так мало места ,что ваш герой даже не может встать в полный рост нажмите и удерживайте  кнопку (8) и ползите, нажмите(4) чтобы ползти влево , и (6) чтобы ползти вправо.",
                                   "<Инструкция> \n ваши враги биологические монстры будут нападать на вас. Используйте кнут чтобы , хлестать и мочить  сволочей!  Используют кнопку (5), вообщем  пацаны, мочите их сцуко, что есть сил, шоб они сдохли падлы!!!",
                                   "< Найдя пузырёк здоровья >\nвы сможете дополнить вашу физическую силу.",
                                   "<Инструкция> \n взрывчатые вещества, находящиеся у дверей в  небольших количествах можно быстро подорвать, при помощи кнопки  (0).",
                                   "<Инструкция> \n камни мешающие проходу можно разрушать с помощью взрывчатых веществ, но помнить, что после закладки взрывчатки нужно быстро убежать. Если вы не успеете то погибните. Но есть вероятность того что взрывчатки не хватит на все камни. ",
                                    "<Инструкция> \n Все двери требуют ключей. Чтобы использовать ключ нажмите кнопку (2). Ищите сокровища внимательно! Blue Fox желает вам удачи!"};

    public static String[] endTexts = {"Конец твоего приключения!",
            "Молодец братуха! Поздравляю тебя! ",
            "Капец вам!"};

    /**
     * The 30-slot table is allocated before loadLevel because spawning writes actors into it.
     */
    public LevelManager(int level) {
        // Это массив-список всех объектов на уровне
        actors = new Actor[30];
        loadLevel(level);
    }

    /**
     * Slots are set to null instead of reallocating, so the table keeps its length; player and
     * triggered are not touched here.
     */
    public static void clearLevel() {
        // Удаляем объекты
        if (actors != null) {
            for (int i = 0; i < actors.length; ++i) {
                actors[i] = null;
            }
        }

        // Удаляем спрайты
        if (sheets != null) {
            for (int i = 0; i < sheets.length; ++i) {
                sheets[i] = null;
            }
        }
        switchTriggers.removeAllElements();
        contactTriggers.removeAllElements();

        // обнуляем окошечко
        viewX = 0;
        viewY = 0;

        System.gc();
    }

    /**
     * Returns false only when constructing or loading the actor throws; if all slots are taken,
     * the actor is not stored and true is still returned.
     */
    public static boolean addActorFromState(int[] state) {
        Actor tempActor = null;

        try {
            tempActor = new Actor();
            tempActor.loadParams(state);
        } catch (Exception e) {
            System.out.println("out of memery ,cao!");
            e.printStackTrace();
            return false;
        }

        // прохходимся по списку объектов
        for (int i = 0; i < actors.length; ++i) {
            // пока не нашли свободное гнездо
            if (actors[i] != null) continue;
            // помещаем объект и запоминаем его на всякий случай
            actors[i] = tempActor;
            // главный герой? centrirue камеру тогдаж.
            if (actors[i].kind == 0) {
                // The camera jumps straight to the new player, so the first frame shows the player
                // without panning from the old view.
                player = actors[i];
                // Камера
                updateCamera(true);
            }
            break;

        }
        return true;
    }

    /**
     * Works like addActorFromState, but the actor is built from a kind and a position instead of a
     * saved state array.
     */
    public static boolean addActor(int kind, int x, int y) {
        Actor tempActor = null;

        try {
            tempActor = new Actor();
            tempActor.setParams(kind, x, y);
        } catch (Exception e) {
            System.out.println("out of memery ,cao!");
            e.printStackTrace();
            return false;
        }

        // прохходимся по списку объектов
        for (int i = 0; i < actors.length; ++i) {
            // пока не нашли свободное гнездо
            if (actors[i] != null) continue;
            // помещаем объект и запоминаем его на всякий случай
            actors[i] = tempActor;
            // главный герой? centrirue камеру тогдаж.
            if (actors[i].kind == 0) {
                player = actors[i];
                // Камера
                updateCamera(true);
            }
            break;

        }
        return true;
    }

    /**
     * An actor is drawn only when it is near the view and its flags[3] is set; the view origin is
     * passed so the actor can place itself on screen.
     */
    public void drawActors() {
        for (int i = 0; i < actors.length; ++i) {
            // пропустить пустые гнезда
            if (actors[i] == null) continue;
            // только ли для видимых актёров




            if (isNearView(actors[i]) &&  actors[i].flags[3] )
                actors[i].draw(viewX, viewY);
        }
    }

    /**
     * Steps run in a fixed order: actors update, then hint triggers are checked against the
     * player's new position, then the camera follows.
     */
    public void update(int btnX, int btnY) {
        for (int i = 0; i < actors.length; ++i) {
            // только для существующих объектов

            if (actors[i] == null) continue;
            // это было удалено?
            if (actors[i] != null && actors[i].spent == true) {
                // Freeing the slot here lets a later addActor reuse it.
                actors[i] = null;
                continue;
            }

            // Запоминаем главного героя
            if (actors[i].kind == 0) player = actors[i];
            // Обновление
            actors[i].update(btnX, btnY);

        }
        // Only the first unfired trigger under the hero is handled. Its kind goes into
        // triggeredIndex and messageShown is raised for the canvas.
        for (int i = 0; i < contactTriggers.size(); ++i) {
            Trigger t = (Trigger) contactTriggers.elementAt(i);

            if (t.contains(player.x, player.y) && triggered[t.index] == false) {
                GameCanvas.messageShown = true;
                triggeredIndex = t.index;
                triggered[triggeredIndex] = true;
                break;
            }
        }
        // Плавное движение камеры
        updateCamera(false);
    }
    /**
     * bound_box holds left, top, right and bottom offsets from the actor's pixel position; the
     * test widens the screen by two tiles on every side. With viewX 100 and tileWidth 16, an actor
     * passes horizontally when its right edge is beyond 68 and its left edge is before 372.
     */
    public static boolean isNearView(Actor a) {
        // переведём в пиксели
        int aX = a.x >> 8;
        int aY = a.y >> 8;
        byte top = a.bound_box[1];
        byte bottom = a.bound_box[3];
        byte left = a.bound_box[0];
        byte right = a.bound_box[2];

        // Попадает ли объект в экран с запасом в две клетки
        if (aX + right > viewX - GameMap.tileWidth * 2 && aX + left < viewX + 240 + GameMap.tileWidth * 2 &&
                aY + bottom > viewY - GameMap.tileWidth * 2 && aY + top < viewY + 320 + GameMap.tileWidth * 2)
            return true;
        else
            return false;
    }

    /**
     * targetCamX and targetCamY become the distance from the current view to the view that puts
     * the player 120 pixels from the left and 170 from the top, plus the player's offset. With the
     * player at pixel 500, offsetX 0 and viewX 300, the distance is 500 - 120 - 300 = 80.
     */
    public static void updateCamera(boolean jumpCutEffect) {
        // crappy follow camera
        int targetCamX = (player.x >> 8) - 120;
        int targetCamY = (player.y >> 8) - 160 - 10;

        targetCamX += player.offsetX - viewX;
        targetCamY += player.offsetY - viewY;
        // Прыжок камера?
        if (jumpCutEffect) {
            // A jump moves the view by the whole distance, so the full map must be redrawn.
            GameMap.fullRedraw = true;
            viewX += targetCamX;
            viewY += targetCamY;
        }
        // Или движение камеры
        else {
            viewX += easeStep(targetCamX, player.vx >> 8);
            viewY += easeStep(targetCamY, player.vy >> 8);
        }

        // Границы камеры
        if (viewX < 0) viewX = 0;
        // The largest view origin is the map size in pixels minus the screen size minus two tiles.
        if (viewX > GameMap.mapWidth * GameMap.tileWidth - 240 - GameMap.tileWidth * 2)
            viewX = GameMap.mapWidth * GameMap.tileWidth - 240 - GameMap.tileWidth * 2;
        if (viewY < 0) viewY = 0;
        if (viewY > GameMap.mapHeight * GameMap.tileHeight - 320 - GameMap.tileWidth * 2)
            viewY = GameMap.mapHeight * GameMap.tileHeight - 320 - GameMap.tileWidth * 2;
    }

    /**
     * When the distance is no larger than the player's speed it is returned whole, so the camera
     * lands on the target. Otherwise the step is 1, 4 or 20 pixels by size, plus the speed when
     * moving the same way. With diff 80, v 2 and tileWidth 16: 80 / 2 is positive, so diff becomes
     * 78, which is at least 32, giving 20, plus 2, a step of 22.
     */
    private static int easeStep(int diff, int v) {
        // Шаг камеры к цели с учётом скорости героя
        if (Math.abs(diff) > Math.abs(v)) {
            // A positive quotient means the distance and speed share a sign, so the part the
            // player will cover itself is taken off first.
            if (v != 0 && diff / v > 0) diff -= v;
            if (diff > 0) {
                if (diff < 8) diff = 1;
                else if (diff < GameMap.tileWidth *
                        2) diff = 4;
                else diff = 20;
                if (v > 0) diff += v;
            } else {
                if (diff > -8) diff = -1;
                else if (diff > -GameMap.tileWidth *
                        2) diff = -4;
                else diff = -20;
                if (v < 0) diff += v;
            }
        }
        return diff;
    }

    /**
     * The map is loaded from "/00" followed by number - 1, so level 1 reads "/000.bin" and level
     * 11 reads "/0010.bin". The map must be loaded before spawning and trigger creation because
     * both read its tile kinds. Any exception is only printed, which can leave a level partly
     * built.
     */
    public void loadLevel(int number) {
        try {
            clearLevel();

            resetExit();
            GameMap.reset();
            // загружаем карту
            GameMap.loadMap("/00" + (number - 1) + ".bin", true);
            // спавн
            spawnObjects();
            // Создаем
            createTriggers();
            // по нулям
            Actor.bonus = 0;
            Actor.key_taken = 0;
            Actor.explosives = 0;

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Tile values map straight to trigger kinds: 36 to 43 are switches, 0 to 10 are help contacts.
     * If several 44 tiles exist, the last one sets the exit.
     */
    private void createTriggers() {
        // The two ranges do not overlap, so a tile yields at most one trigger; each trigger gets
        // the tile kind as its index and the tile's top-left pixel as its position.
        for (int i = 0; i < GameMap.tileKinds.length; ++i) {
            // Клетка выхода
            if (GameMap.tileKinds[i] == 44) {
                // i % mapWidth is the column and i / mapWidth the row; with mapWidth 20, tile 45
                // is column 5, row 2.
                exitX = i % GameMap.mapWidth * GameMap.tileWidth;
                exitY = i / GameMap.mapWidth * GameMap.tileHeight;
                exitWidth = GameMap.mapWidth;
                exitHeight = GameMap.mapHeight;
            }

            // клетки-переключатели
            if (GameMap.tileKinds[i] >= 36 && GameMap.tileKinds[i] <= 43) {
                 Trigger t = new Trigger(GameMap.tileKinds[i], (i % GameMap.mapWidth) * GameMap.tileWidth, (i / GameMap.mapWidth) * GameMap.tileHeight, GameMap.mapWidth, GameMap.mapHeight);
                 switchTriggers.addElement(t);
            } if (GameMap.tileKinds[i] >= 0 && GameMap.tileKinds[i] <= 10) {
                // клетки-подсказки
                Trigger t = new Trigger(GameMap.tileKinds[i], (i % GameMap.mapWidth) * GameMap.tileWidth, (i / GameMap.mapWidth) * GameMap.tileHeight, GameMap.mapWidth, GameMap.mapHeight);
                contactTriggers.addElement(t);
            }

        }
    }
    private void resetExit() {
        exitX = 0;
        exitY = 0;
        exitWidth = 0;
        exitHeight = 0;
    }

    /**
     * Each actor is placed at the horizontal centre and bottom edge of its tile. With 16 by 16
     * tiles and mapWidth 20, tile 45 gives x = 5 * 16 + 8 = 88 and y = 3 * 16 = 48.
     */
    private void spawnObjects() {
        for (int i = 0; i < GameMap.tileKinds.length; ++i) {
            // Пересчёт кординат
            int tileX = (i % GameMap.mapWidth) * GameMap.tileWidth + (GameMap.tileWidth / 2);
            int tileY = ((i / GameMap.mapWidth) + 1) * GameMap.tileHeight;

            // Tile kinds not listed spawn nothing; kinds 25 and 26 are placed one pixel higher.
            switch (GameMap.tileKinds[i]) {
                case  45:
                    addActor (1, tileX, tileY);
                    break;
                case  46:
                    addActor (3, tileX, tileY);
                    break;
                case  47:
                    addActor (4, tileX, tileY);
                    break;
                case  48:
                    addActor (2, tileX, tileY);
                    break;
                case 20:
                    addActor (6, tileX, tileY);
                    break;
                case 21:
                    addActor (7, tileX, tileY);
                    break;
                case 22:
                    addActor (10, tileX, tileY);
                    break;
                case 23:
                    addActor (11, tileX, tileY);
                    break;
                case 24:
                    addActor (12, tileX, tileY);
                    break;
                case 25:
                    addActor (13, tileX, tileY - 1);
                    break;
                case 26:
                    addActor (14, tileX, tileY - 1);
                    break;
                case 27:
                    addActor (9, tileX, tileY);
                    break;
                case 28:
                    addActor (8, tileX, tileY);
                    break;
                case 29:
                    addActor (15, tileX, tileY);
                    break;
                case 35:
                    // Adding the kind 0 actor sets player and jumps the camera, which is clamped
                    // to the map that was just loaded.
                    addActor (0, tileX, tileY);
                    break;
            }
        }
    }


}
