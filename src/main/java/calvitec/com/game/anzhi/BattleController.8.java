package calvitec.com.game.anzhi;

import app.gfx.UiPainter;

class BattleController
{
    public int playerIndex;
    public int opponentIndex;
    public int activeTeam;               // 当前行动方
    public int[][] terrainGrid;        // [0]=进攻方, [1]=防守方; [1]=剩余部队数, [2]=当前部队序号
    public int[][] flagGrid;           // [方][部队] 战败后清零
    public FormationRank battleData;
    public int height;            // = unitGrid[1][0].stats[0]
    public int mode;
    public int[][] layouts = {{0, 1, 2, 3}, {4, 5, 6, 7}, {0, 0, 0, 0}};
    public int[] clipRect = {0, 0, 240, 320};
    public Actor selectedUnit = null;
    public GameData game;
    public Actor playerUnit = null;
    private int[] pathBuffer = {0, 0, 0};
    public Actor[][] unitGrid;         // [方][0] = 对战双方主将 {进攻方, 防守方}
    private int hashSeed;
    public int mapColumns = 0;
    public int mapRows = 0;
    public int[] flagBits = {0, 0, 0, 0};
    public int cursorX2 = 0;
    public int cursorY = 0;
    public int actionIndex;
    public int unitCount = 0;
    public Cooldown cooldownB;
    public int cityLevel = 0;
    public int[][] occupancy;            // 网格占用
    public ScriptRunner battle;
    public Cooldown cooldownA;
    public Cooldown cooldownE;
      public static int selectedIndex;        // 战斗中累计的金钱
     public static int[] targetStats;
     public static int[] tileFlags;         // [方] 战斗中累计的经验
   public Effects battleView;
      public Actor[] units;
    public int[][] mapCellData;
    public Cooldown camera;
    public Cooldown archerLayer;
    public int newUnitSlot = 0;
     public int moduleId;


//主逻辑与战斗逻辑--------------------------------------------------------------------------------------
      public void update()
     {
         // 镜头每帧8像素移向脚本指定位置
         if(battle.moveLocked>0)
         {
            if(battle.posX>cursorX2)cursorX2+=8;else
            if(battle.posX<cursorX2)cursorX2-=8;
            if(battle.posY>cursorY)cursorY+=8;else
            if(battle.posY<cursorY)cursorY-=8;
            
            // Snap once the step leaves less than 8 pixels to go. With posX 20 and the cursor at
            // 0, the cursor steps to 8 and then 16, and the 4-pixel remainder snaps to 20. Without
            // the snap the cursor would swing between 16 and 24 forever.
            if(UiPainter.abs(battle.posX-cursorX2)<8)cursorX2=battle.posX;
            if(UiPainter.abs(battle.posY-cursorY)<8)cursorY=battle.posY;
            
            // The lock is released only once both axes have reached the target, so the idle and
            // scroll branches stay skipped until then.
            if(cursorX2==battle.posX && cursorY==battle.posY)battle.moveLocked=0;
         }
         else if(battle.waitFrames>0)
         this.scrollToUnit(battle.waitFrames);
         else handleIdle();
        if(GameData.delayCounter>0)GameData.delayCounter--;
        int n=battle.step(this);
        if(n>0)
        {
          // Any nonzero script result restarts the battle music before it is dispatched, including
          // results the switch ignores.
          playBattleBgm(this.activeTeam);
          switch(n)
          {
              case 1:
               game.setState((short)2);
               break;
              case 8:
               // The opponent is passed as the first argument and the player as the second. Every
               // battle case returns, so the rest of the frame is skipped.
               startBattle(units[opponentIndex],units[playerIndex],3,0);
               return;
              case 9:
               startBattle(units[opponentIndex],units[playerIndex],1,0);
               return;
              case 10:
               startBattle(units[opponentIndex],units[playerIndex],2,0);
               return;
              case 11:
               startBattle(units[opponentIndex],units[playerIndex],4,playerIndex);
               return;
              case 12:
               startBattle(units[opponentIndex],units[playerIndex],5,playerIndex);
               return;
              case 17:
               GameApp.session.switchTo(1,0);
               return;
          }
        }
       
       if(playerUnit.stats[3]==activeTeam)processTurn();//我方回合
      // Slot 0 is never reset. The other counts are zeroed every frame and rebuilt by the loop
      // below, so they only reflect the current frame.
      for(n=1;n<GameData.forceTable.length;n++)GameData.forceTable[n][15]=0;//重新统计各势力俘虏数
      // Slot 0 is skipped, and empty slots are tolerated.
      for(n=1;n<unitCount;++n)
         {
            if(units[n]==null)continue;
            if(units[n].stats[13]==0)retireUnit(units[n]);
            else if(units[n].stats[23]!=0 && units[n]!=playerUnit)
            {
              // 状态计时，满9000后复位
              if(units[n].stats[4]==4||units[n].stats[4]==5){if(units[n].stats[7]==1){if(units[n].stats[8]<9000)units[n].stats[8]++;else{units[n].stats[7]=0;units[n].stats[8]=0;units[n].sprite.setAnimation(0);}}}
              // Prisoners are counted for every side, before the active-team filter below.
              if(units[n].stats[16]==3)GameData.forceTable[units[n].xs[2]][15]++;//俘虏计数
              if(units[n].stats[3]==activeTeam)
              {
               switch(units[n].stats[16])
               {
                 case 1:
                 case 2:
                 case 3:
                 {
                   moveUnit(units[n]);
                   //限制在0~100之间
                   if(units[n].stats[21]>100)units[n].stats[21]=100;
                   // Clamping runs after moveUnit, so values moveUnit pushes out of range are
                   // pulled back the same frame.
                   if(units[n].stats[21]<0  )units[n].stats[21]=0;
                   if(units[n].stats[24]>100)units[n].stats[24]=100;
                   if(units[n].stats[24]<0  )units[n].stats[24]=0;
                  }
                 break;
                 case 7:
                  if(units[n].stats[7]!=units[n].sprite.getAnimation())
                  {
                   units[n].sprite.setAnimation(units[n].stats[7]);//如果有变化则重设动画序号
                  }
                 // Case 7 falls through, so the sprite also advances in the same frame its
                 // animation is reset.
                 default:
                  units[n].sprite.advance();
                 break;
                }
               }
            }
         }
      
         // The calendar does not advance while a script runs.
         if(battle.isRunning())return;
      int oldMonth=GameCalendar.month;
      int oldDay=GameCalendar.day;
      int oldYear=GameCalendar.year;
      // Team 1 advances the calendar by 8 per frame and other teams by 2, four times slower.
      if(this.activeTeam==1) GameCalendar.addProgress(8);
      else GameCalendar.addProgress(2);
         if(GameCalendar.month!=oldMonth)
         {
            onMonthChanged();
            // The key is year*10+month, which stays unique only for single-digit months. For
            // example, 190*10+10 equals 191*10+0.
            if(GameCalendar.month<10)
            {
               int script=battle.findByItem(this,GameCalendar.year*10+GameCalendar.month);
               // stats[14] and stats[15] on the player are zeroed before any triggered script
               // starts.
               if(script>0){playerUnit.stats[14]=0;playerUnit.stats[15]=0;battle.startScript(this,script);}
            }
         }
         if(GameCalendar.day!=oldDay)
         {
            onDayChanged();
            int script=battle.findTypeFour(this);
            if(script>0){playerUnit.stats[14]=0;playerUnit.stats[15]=0;battle.startScript(this,script);}
         }

         updateGameData(1,0);
      }
     public void seedScramble(int seed) {
         // This also overwrites cityLevel with the random value that is mixed into the seed.
         hashSeed = seed ^ (cityLevel = UiPainter.randomBelow(65535));
     }

     //功能方法
     // 分五组累加属性，相邻两组共用边界下标
     public void sumStatGroups(Actor was)
     {
          int p;
          // The ranges share their end indexes, so raw[10], raw[20], raw[30] and raw[40] are each
          // added into two keys. raw[0] is never read, and raw needs at least 51 entries.
          was.keys[0]=0;for(p=1;p<=10;p++)was.keys[0]+=was.raw[p];
          was.keys[1]=0;for(p=10;p<=20;p++)was.keys[1]+=was.raw[p];
          was.keys[2]=0;for(p=20;p<=30;p++)was.keys[2]+=was.raw[p];
          was.keys[3]=0;for(p=30;p<=40;p++)was.keys[3]+=was.raw[p];
          was.keys[4]=0;for(p=40;p<=50;p++)was.keys[4]+=was.raw[p];
     }
    public void processTurn() {
        // This runs when counts[0] is nonzero even while a script is running.
        if (this.playerUnit.counts[0] != 0 || !this.battle.isRunning()) {
            this.handleRetreat(this.playerUnit);
            // 数值超出上限时记下异常标志
            if (this.playerUnit.xs[19] > 100 || this.playerUnit.xs[20] > 100
                    || this.playerUnit.xs[21] > 100
                    || this.playerUnit.xs[22] > 100
                    || this.playerUnit.xs[36] > 100) {
                GameData.record.flags[2] = 1;
            }
            // The five values must sum to exactly 239 plus xs[36]. For example, with xs[36] at 10,
            // they must total 249. Any mismatch sets the flag, and nothing here clears it again.
            if (this.playerUnit.xs[19] + this.playerUnit.xs[20]
                    + this.playerUnit.xs[21]
                    + this.playerUnit.xs[22]
                    + this.playerUnit.xs[42] != 239 + this.playerUnit.xs[36]) {
                GameData.record.flags[2] = 1;
            }
            if (this.playerUnit.zones.grid[10][15] > 399) {
                GameData.record.flags[2] = 1;
            }
            if (this.playerUnit.zones.grid[11][15] > 399) {
                GameData.record.flags[2] = 1;
            }
            if (this.playerUnit.zones.grid[2][17] > 9) {
                GameData.record.flags[2] = 1;
            }
            if (this.playerUnit.zones.grid[10][17] > 9) {
                GameData.record.flags[2] = 1;
            }
            if (this.playerUnit.zones.grid[11][17] > 9) {
                GameData.record.flags[2] = 1;
            }
            // Force 0 is never touched here.
            if (this.playerUnit.xs[2] > 0
                    && GameData.forceTable[this.playerUnit.xs[2]][6] > 0) {
                GameData.forceTable[this.playerUnit.xs[2]][6] = 0;
            }
            this.moveMainUnit();
            if (!this.battle.isRunning()) {
                if (this.playerUnit.gold != 1) {
                    // When stats[14] is 4 or 5, key input is ignored, but resetAction below still
                    // runs.
                    if (this.playerUnit.stats[14] != 4 && this.playerUnit.stats[14] != 5) {
                        // Only one action per frame is taken. The first key wins, in the order
                        // first, second, third, fourth.
                        if (GameData.firstActionKey == 1) {
                            GameData.actionKeyHeld = 0;
                            this.setAction(this.playerUnit,0);
                        } else if (GameData.secondActionKey == 1) {
                            GameData.actionKeyHeld = 0;
                            this.setAction(this.playerUnit,1);
                        } else if (GameData.thirdActionKey == 1) {
                            GameData.actionKeyHeld = 0;
                            this.setAction(this.playerUnit,2);
                        } else if (GameData.fourthActionKey == 1) {
                            GameData.actionKeyHeld = 0;
                            this.setAction(this.playerUnit,3);
                        } else {
                            this.clearStatus(this.playerUnit);
                        }
                    }
                    this.resetAction(this.playerUnit);
                }
            }
        }
    }

     /// 更新网格占用
    public void updateOccupancy(int team) {
        int i = 1;
        while (i < unitCount) {
            if (units[i] != null
                    && units[i].stats[3] == team && units[i].stats[13] != 0) {
                // Cells are indexed by row then column and are only ever written here. A cell
                // keeps its value after the unit leaves.
                occupancy[units[i].stats[2]][
                        units[i].stats[1]] = units[i].stats[0];
            }
            ++i;
        }
    }

    public void resolveBattle() {
        int attackerTeam = terrainGrid[0][2];
        int defenderTeam = terrainGrid[1][2];
        battleData.finish();
        // Result 20 removes the current defender unit, and result 30 removes the current attacker
        // unit. Any other result leaves both counts unchanged.
        if (GameData.battleResult == 20) {
            flagGrid[1][defenderTeam] = 0;
            --terrainGrid[1][1];
            // Gold and experience build up in static fields across rounds. They are paid out only
            // on a mode 3 or mode 4 victory.
            selectedIndex += battleData.goldReward;
            tileFlags[attackerTeam] += battleData.expReward;
        } else if (GameData.battleResult == 30) {
            flagGrid[0][attackerTeam] = 0;
            --terrainGrid[0][1];
        }
        // 防守方全灭
        if (terrainGrid[1][1] < 1) {
            int gain;
            if (battle.isRunning()) {
                battle.markDone(0);
            }
            if (mode == 1) {
                GameData.duelCount = GameData.duelCount+1;
                addExperience(unitGrid[0][0], 10);
                updateGameData(4, unitGrid[1][0].stats[4]);
                battle.startScript(this,battle.findByFlag(this,GameData.currentEvent));
                game.setState((short) 15);
            }
            else if (mode == 3) {
                GameData.victoryCount = GameData.victoryCount+1;
                addGold(selectedIndex);
                // Experience here starts at child 0, while endBattle's stat[6] increment starts at
                // child 1.
                for (int i = 0; i < unitGrid[0][0].state; ++i) {
                    addExperience(unitGrid[0][0].children[i], tileFlags[0]);
                }
                gain = battle.findByCounter(this, GameData.currentEvent);
                if (gain > 0) {
                    unitGrid[0][0].xs[34] = unitGrid[0][0].xs[44];
                    unitGrid[0][0].xs[35] = unitGrid[0][0].xs[45];
                    battle.startScript(this,gain);
                    game.setState((short) 15);
                    // endBattle is called before this early return because the shared call at the
                    // end of the branch is skipped.
                    this.endBattle();
                    return;
                }
                // While the camera is busy no route is picked, and the null result skips the
                // camera and focus calls.
                if (!camera.isBusy()) {
                    targetStats = pickRouteTiles(unitGrid[1][0]);
                } else {
                    targetStats = null;
                }
                height = unitGrid[1][0].stats[0];
                game.setState((short)78);
                if (targetStats != null) {
                    if (targetStats[22] == 1) {
                        camera.jumpTo(targetStats[0], 1);
                    } else {
                        camera.follow(targetStats);
                    }
                    game.focusOn(targetStats[0]);
                }
            }
            else if (mode == 4) {
                GameData.victoryCount = GameData.victoryCount+1;
                addGold(selectedIndex);
                 gainExperience(playerUnit, 100);
                 for (int i = 0; i < unitGrid[0][0].state; ++i) {
                    addExperience(unitGrid[0][0].children[i], tileFlags[0]);
                }
                 // The city changes owner before the messages are built, so they name the new
                 // owner.
                 transferCity(actionIndex, unitGrid[0][0].xs[2]);
                 UiPainter.showTitle("你攻下了" + GameData.cityNames[actionIndex]);
                 UiPainter.enqueueToast(GameData.forceNames[unitGrid[0][0].xs[2]] + "势力攻下了" + GameData.cityNames[actionIndex]);
                 GameData.logEvent(4, actionIndex);
                 if (unitGrid[1][0] != selectedUnit) {
                     height = unitGrid[1][0].stats[0];
                     if (!camera.isBusy()) {
                         targetStats = pickRouteTiles(unitGrid[1][0]);
                     } else {
                         targetStats = null;
                     }
                     if (targetStats != null) {
                        if (targetStats[22] == 1) {
                            camera.jumpTo(targetStats[0], 1);
                        } else {
                            camera.follow(targetStats);
                        }
                        game.focusOn(targetStats[0]);
                    }
                    game.setState((short)78);
                } else {
                    game.setState((short)15);
                }
            }
            else if (mode == 5) {
                game.setState((short)15);
            }
            else {
                // Unhandled modes return without endBattle, so battleData is kept.
                return;
            }
            this.endBattle();
            return;
        }
        // 进攻方仍有部队，继续下一场
        if (terrainGrid[0][1] >= 1) {
            // The attacker still has units, so the next unit is found and the next round starts.
            findFirstFlag();
            game.setState((short)27);
            GameData.audio.play(10);
            return;
        }
        // 进攻方全灭
        if (mode == 1) {
            unitGrid[0][0].xs[34] = 10;
            battle.startScript(this,battle.findByFlag(this,GameData.currentEvent));
            game.setState((short)15);
        }
        else if (mode == 3 || mode == 4) {
            int counter;
            GameData.defeatCount = GameData.defeatCount+1;
            counter = battle.findByCounter(this, GameData.currentEvent);
            if (counter > 0) {
                unitGrid[0][0].xs[34] = unitGrid[0][0].xs[44];
                unitGrid[0][0].xs[35] = unitGrid[0][0].xs[45];
                battle.startScript(this,counter);
                game.setState((short)15);
            } else {
                unitGrid[0][0].xs[34] = unitGrid[0][0].xs[44];
                unitGrid[0][0].xs[35] = unitGrid[0][0].xs[45];
                int[] stats = unitGrid[0][0].stats;
                stats[18] = stats[18]+1;
                findAllies();
                game.setState((short)42);
            }
        }
        else if (mode == 5) {
            transferCity(actionIndex, unitGrid[1][0].xs[2]);
            if (unitGrid[0][0] == selectedUnit) {
                UiPainter.showTitle("你的城市" + GameData.cityNames[actionIndex] + "被攻下了");
                UiPainter.enqueueToast(GameData.forceNames[unitGrid[1][0].xs[2]] + "势力攻下了" + GameData.cityNames[actionIndex]);
            } else {
                // A governor with xs[0] below 2 joins the winner. Any other governor becomes a
                // wanderer with stats[24] cleared and stats[21] halved by integer division, so 7
                // becomes 3.
                if (unitGrid[0][0].xs[0] < 2) {
                    unitGrid[0][0].xs[2] = unitGrid[1][0].xs[2];
                    placeUnit(unitGrid[0][0], 0, 1, 1);
                    UiPainter.showTitle("你的城市" + GameData.cityNames[actionIndex] + "被攻下了，太守" + GameData.generalNames[unitGrid[0][0].stats[4]] + "被招降了！");
                    UiPainter.enqueueToast("你的城市" + GameData.cityNames[actionIndex] + "被攻下了，太守" + GameData.generalNames[unitGrid[0][0].stats[4]] + "被招降了！");
                } else {
                    unitGrid[0][0].xs[2] = 0;
                    unitGrid[0][0].stats[24] = 0;
                    unitGrid[0][0].stats[21] /= 2;
                    placeUnit(unitGrid[0][0], 0, 1, 1);
                    UiPainter.showTitle("你的城市" + GameData.cityNames[actionIndex] + "被攻下了，太守" + GameData.generalNames[unitGrid[0][0].stats[4]] + "成了流浪武将！");
                    UiPainter.enqueueToast("你的城市" + GameData.cityNames[actionIndex] + "被攻下了，太守" + GameData.generalNames[unitGrid[0][0].stats[4]] + "成了流浪武将！");
                }
            }
            game.setState((short)15);
        }
        else {
            // Unhandled modes return without endBattle, so battleData is kept.
            return;
        }
        this.endBattle();
    }

    public void scrollToUnit(int n)
    {
        centerViewport( units[n].stats[11],  units[n].stats[12]);
    }

    public void endBattle() {
        // The outcome is read from the remaining unit counts, so this must run after resolveBattle
        // has updated them.
        if (this.terrainGrid[1][1] < 1) {
            if (this.mode != 1) {
                this.updateRelation(this.unitGrid[1][0].xs[2], 2);
            }
            this.updateGameData(0,this.unitGrid[1][0].stats[4]);
            GameData.record.counters[8] = GameData.record.counters[8]+1;
            if (this.unitGrid[0][0] == this.playerUnit) {
                int i = 1;
                while (i < this.playerUnit.state) {
                    this.playerUnit.children[i].stats[6] = this.playerUnit.children[i].stats[6]+1;
                    ++i;
                }
            }
        } else if (this.terrainGrid[0][1] < 1 && this.mode != 1) {
            this.updateRelation(this.unitGrid[1][0].xs[2], 1);
        }
        // References are dropped before release and the gc call so the textures can be reclaimed.
        // battleData is null afterwards.
        this.battleData.leftView.texture = null;
        this.battleData.rightView.texture = null;
        this.battleData.background = null;
        this.battleData.release();
        this.battleData = null;
        System.gc();
        // The music comes from the active team's settings row.
        GameData.audio.play( GameData.teamSettings[activeTeam][13]);
    }
    
//显示对战画面
     public void showScene(int in)
     {
         GameData.sceneType=in;
         switch(in)
         {
          case 1:
           battleView.open(cooldownA   ,camera,0,checksum(),getTierLevel( playerUnit,4),0);
           game.setState((short)22);
          break;
          case 2:
           battleView.open(cooldownB,camera,0,checksum(),getTierLevel( playerUnit,4),0);
           game.setState((short)22);
          break;
          case 3:
           battleView.open(archerLayer,camera,0,checksum(),getTierLevel( playerUnit,4),0);
           game.setState((short)22);
          break;
          case 99:
           battleView.open(cooldownE,camera,0,checksum(),0,0);
           game.setState((short)22);
          break;
         }
         // The panels are read for every value of in, including values that skip the open call.
         game.showFrame(battleView.panels[0].ids[0]);
     }

    public void setupGeneral(int roleId) {
        selectedUnit.stats[13] = 1;
        selectedUnit.xs[34] = selectedUnit.xs[44];
        selectedUnit.xs[35] = 0;
        // The tier is clamped to 0 to 10, so cityTable needs 11 rows. For example, roleId 57 gives
        // tier 5 and roleId 130 gives tier 10.
        int tier = roleId / 10;
        if (tier < 0) {
            tier = 0;
        }
        if (tier > 10) {
            tier = 10;
        }
        selectedUnit.range = cityTable[tier][0];
        selectedUnit.frames[3] = cityTable[tier][1];
        selectedUnit.frames[5] = cityTable[tier][2];
        selectedUnit.frames[7] = cityTable[tier][3];
        // Each of frames[4], frames[6] and frames[8] takes the range only when its paired value is
        // positive. frames[0] sums them, so a range of 30 with two positive pairs gives 60.
        if (selectedUnit.frames[3] > 0) {
            selectedUnit.frames[4] = selectedUnit.range;
        } else {
            selectedUnit.frames[4] = 0;
        }
        if (selectedUnit.frames[5] > 0) {
            selectedUnit.frames[6] = selectedUnit.range;
        } else {
            selectedUnit.frames[6] = 0;
        }
        if (selectedUnit.frames[7] > 0) {
            selectedUnit.frames[8] = selectedUnit.range;
        } else {
            selectedUnit.frames[8] = 0;
        }
        selectedUnit.frames[0] = selectedUnit.frames[4] + selectedUnit.frames[6] + selectedUnit.frames[8];
    }
}
