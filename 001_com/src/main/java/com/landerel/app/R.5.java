package com.landerel.app;

public final class R {
    public static final class dimen {
        public static final int dimen_1110dp = 0x7f060271;

        public static final int dimen_1111dp = 0x7f060272;

        public static final int dimen_1112dp = 0x7f060273;

        public static final int dimen_1113dp = 0x7f060274;

        public static final int dimen_1114dp = 0x7f060275;

        public static final int dimen_1115dp = 0x7f060276;

        public static final int dimen_1116dp = 0x7f060277;

        public static final int dimen_1117dp = 0x7f060278;

        public static final int dimen_1118dp = 0x7f060279;

        public static final int dimen_1119dp = 0x7f06027a;

        public static final int dimen_111dp = 0x7f06027b;

        public static final int dimen_1120dp = 0x7f06027c;

        public static final int dimen_1121dp = 0x7f06027d;

        public static final int dimen_1122dp = 0x7f06027e;

        public static final int dimen_1123dp = 0x7f06027f;

        public static final int dimen_1124dp = 0x7f060280;

        public static final int dimen_1125dp = 0x7f060281;

        public static final int dimen_1126dp = 0x7f060282;

        public static final int dimen_1127dp = 0x7f060283;

        public static final int dimen_1128dp = 0x7f060284;

        public static final int dimen_1129dp = 0x7f060285;

        public static final int dimen_112dp = 0x7f060286;

        public static final int dimen_1130dp = 0x7f060287;

        public static final int dimen_1131dp = 0x7f060288;

        public static final int dimen_1132dp = 0x7f060289;

        public static final int dimen_1133dp = 0x7f06028a;

        public static final int dimen_1134dp = 0x7f06028b;

        public static final int dimen_1135dp = 0x7f06028c;

        public static final int dimen_1136dp = 0x7f06028d;

        public static final int dimen_1137dp = 0x7f06028e;

        public static final int dimen_1138dp = 0x7f06028f;

        public static final int dimen_1139dp = 0x7f060290;

        public static final int dimen_113dp = 0x7f060291;

        public static final int dimen_1140dp = 0x7f060292;

        public static final int dimen_1141dp = 0x7f060293;

        public static final int dimen_1142dp = 0x7f060294;

        public static final int dimen_1143dp = 0x7f060295;

        public static final int dimen_1144dp = 0x7f060296;

        public static final int dimen_1145dp = 0x7f060297;

        public static final int dimen_1146dp = 0x7f060298;

        public static final int dimen_1147dp = 0x7f060299;

        public static final int dimen_1148dp = 0x7f06029a;

        public static final int dimen_1149dp = 0x7f06029b;

        public static final int dimen_114dp = 0x7f06029c;

        public static final int dimen_1150dp = 0x7f06029d;

        public static final int dimen_1151dp = 0x7f06029e;

        public static final int dimen_1152dp = 0x7f06029f;

        public static final int dimen_1153dp = 0x7f0602a0;

        public static final int dimen_1154dp = 0x7f0602a1;

        public static final int dimen_1155dp = 0x7f0602a2;

        public static final int dimen_1156dp = 0x7f0602a3;

        public static final int dimen_1157dp = 0x7f0602a4;

        public static final int dimen_1158dp = 0x7f0602a5;

        public static final int dimen_1159dp = 0x7f0602a6;

        public static final int dimen_115dp = 0x7f0602a7;

        public static final int dimen_1160dp = 0x7f0602a8;

        public static final int dimen_1161dp = 0x7f0602a9;

        public static final int dimen_1162dp = 0x7f0602aa;

        public static final int dimen_1163dp = 0x7f0602ab;

        public static final int dimen_1164dp = 0x7f0602ac;

        public static final int dimen_1165dp = 0x7f0602ad;

        public static final int dimen_1166dp = 0x7f0602ae;

        public static final int dimen_1167dp = 0x7f0602af;

        public static final int dimen_1168dp = 0x7f0602b0;

        public static final int dimen_1169dp = 0x7f0602b1;

        public static final int dimen_116dp = 0x7f0602b2;

        public static final int dimen_1170dp = 0x7f0602b3;

        public static final int dimen_1171dp = 0x7f0602b4;

        public static final int dimen_1172dp = 0x7f0602b5;

        public static final int dimen_1173dp = 0x7f0602b6;

        public static final int dimen_1174dp = 0x7f0602b7;

        public static final int dimen_1175dp = 0x7f0602b8;

        public static final int dimen_1176dp = 0x7f0602b9;

        public static final int dimen_1177dp = 0x7f0602ba;

        public static final int dimen_1178dp = 0x7f0602bb;

        public static final int dimen_1179dp = 0x7f0602bc;

        public static final int dimen_117dp = 0x7f0602bd;

        public static final int dimen_1180dp = 0x7f0602be;

        public static final int dimen_1181dp = 0x7f0602bf;

        public static final int dimen_1182dp = 0x7f0602c0;

        public static final int dimen_1183dp = 0x7f0602c1;

        public static final int dimen_1184dp = 0x7f0602c2;

        public static final int dimen_1185dp = 0x7f0602c3;

        public static final int dimen_1186dp = 0x7f0602c4;

        public static final int dimen_1187dp = 0x7f0602c5;

        public static final int dimen_1188dp = 0x7f0602c6;

        public static final int dimen_1189dp = 0x7f0602c7;

        public static final int dimen_118dp = 0x7f0602c8;

        public static final int dimen_1190dp = 0x7f0602c9;

        public static final int dimen_1191dp = 0x7f0602ca;

        public static final int dimen_1192dp = 0x7f0602cb;

        public static final int dimen_1193dp = 0x7f0602cc;

        public static final int dimen_1194dp = 0x7f0602cd;

        public static final int dimen_1195dp = 0x7f0602ce;

        public static final int dimen_1196dp = 0x7f0602cf;

        public static final int dimen_1197dp = 0x7f0602d0;

        public static final int dimen_1198dp = 0x7f0602d1;

        public static final int dimen_1199dp = 0x7f0602d2;

        public static final int dimen_119dp = 0x7f0602d3;

        public static final int dimen_11dp = 0x7f0602d4;

        public static final int dimen_11sp = 0x7f0602d5;

        public static final int dimen_1200dp = 0x7f0602d6;

        public static final int dimen_1201dp = 0x7f0602d7;

        public static final int dimen_1202dp = 0x7f0602d8;

        public static final int dimen_1203dp = 0x7f0602d9;

        public static final int dimen_1204dp = 0x7f0602da;

        public static final int dimen_1205dp = 0x7f0602db;

        public static final int dimen_1206dp = 0x7f0602dc;

        public static final int dimen_1207dp = 0x7f0602dd;

        public static final int dimen_1208dp = 0x7f0602de;

        public static final int dimen_1209dp = 0x7f0602df;

        public static final int dimen_120dp = 0x7f0602e0;

        public static final int dimen_1210dp = 0x7f0602e1;

        public static final int dimen_1211dp = 0x7f0602e2;

        public static final int dimen_1212dp = 0x7f0602e3;

        public static final int dimen_1213dp = 0x7f0602e4;

        public static final int dimen_1214dp = 0x7f0602e5;

        public static final int dimen_1215dp = 0x7f0602e6;

        public static final int dimen_1216dp = 0x7f0602e7;

        public static final int dimen_1217dp = 0x7f0602e8;

        public static final int dimen_1218dp = 0x7f0602e9;

        public static final int dimen_1219dp = 0x7f0602ea;

        public static final int dimen_121dp = 0x7f0602eb;

        public static final int dimen_1220dp = 0x7f0602ec;

        public static final int dimen_1221dp = 0x7f0602ed;

        public static final int dimen_1222dp = 0x7f0602ee;

        public static final int dimen_1223dp = 0x7f0602ef;

        public static final int dimen_1224dp = 0x7f0602f0;

        public static final int dimen_1225dp = 0x7f0602f1;

        public static final int dimen_1226dp = 0x7f0602f2;

        public static final int dimen_1227dp = 0x7f0602f3;

        public static final int dimen_1228dp = 0x7f0602f4;

        public static final int dimen_1229dp = 0x7f0602f5;

        public static final int dimen_122dp = 0x7f0602f6;

        public static final int dimen_1230dp = 0x7f0602f7;

        public static final int dimen_1231dp = 0x7f0602f8;

        public static final int dimen_1232dp = 0x7f0602f9;

        public static final int dimen_1233dp = 0x7f0602fa;

        public static final int dimen_1234dp = 0x7f0602fb;

        public static final int dimen_1235dp = 0x7f0602fc;

        public static final int dimen_1236dp = 0x7f0602fd;

        public static final int dimen_1237dp = 0x7f0602fe;

        public static final int dimen_1238dp = 0x7f0602ff;

        public static final int dimen_1239dp = 0x7f060300;

        public static final int dimen_123dp = 0x7f060301;

        public static final int dimen_1240dp = 0x7f060302;

        public static final int dimen_1241dp = 0x7f060303;

        public static final int dimen_1242dp = 0x7f060304;

        public static final int dimen_1243dp = 0x7f060305;

        public static final int dimen_1244dp = 0x7f060306;

        public static final int dimen_1245dp = 0x7f060307;

        public static final int dimen_1246dp = 0x7f060308;

        public static final int dimen_1247dp = 0x7f060309;

        public static final int dimen_1248dp = 0x7f06030a;

        public static final int dimen_1249dp = 0x7f06030b;

        public static final int dimen_124dp = 0x7f06030c;

        public static final int dimen_1250dp = 0x7f06030d;

        public static final int dimen_1251dp = 0x7f06030e;

        public static final int dimen_1252dp = 0x7f06030f;

        public static final int dimen_1253dp = 0x7f060310;

        public static final int dimen_1254dp = 0x7f060311;

        public static final int dimen_1255dp = 0x7f060312;

        public static final int dimen_1256dp = 0x7f060313;

        public static final int dimen_1257dp = 0x7f060314;

        public static final int dimen_1258dp = 0x7f060315;

        public static final int dimen_1259dp = 0x7f060316;

        public static final int dimen_125dp = 0x7f060317;

        public static final int dimen_1260dp = 0x7f060318;

        public static final int dimen_1261dp = 0x7f060319;

        public static final int dimen_1262dp = 0x7f06031a;

        public static final int dimen_1263dp = 0x7f06031b;

        public static final int dimen_1264dp = 0x7f06031c;

        public static final int dimen_1265dp = 0x7f06031d;

        public static final int dimen_1266dp = 0x7f06031e;

        public static final int dimen_1267dp = 0x7f06031f;

        public static final int dimen_1268dp = 0x7f060320;

        public static final int dimen_1269dp = 0x7f060321;

        public static final int dimen_126dp = 0x7f060322;

        public static final int dimen_1270dp = 0x7f060323;

        public static final int dimen_1271dp = 0x7f060324;

        public static final int dimen_1272dp = 0x7f060325;

        public static final int dimen_1273dp = 0x7f060326;

        public static final int dimen_1274dp = 0x7f060327;

        public static final int dimen_1275dp = 0x7f060328;

        public static final int dimen_1276dp = 0x7f060329;

        public static final int dimen_1277dp = 0x7f06032a;

        public static final int dimen_1278dp = 0x7f06032b;

        public static final int dimen_1279dp = 0x7f06032c;

        public static final int dimen_127dp = 0x7f06032d;

        public static final int dimen_1280dp = 0x7f06032e;

        public static final int dimen_1281dp = 0x7f06032f;

        public static final int dimen_1282dp = 0x7f060330;

        public static final int dimen_1283dp = 0x7f060331;

        public static final int dimen_1284dp = 0x7f060332;

        public static final int dimen_1285dp = 0x7f060333;

        public static final int dimen_1286dp = 0x7f060334;

        public static final int dimen_1287dp = 0x7f060335;

        public static final int dimen_1288dp = 0x7f060336;

        public static final int dimen_1289dp = 0x7f060337;

        public static final int dimen_128dp = 0x7f060338;

        public static final int dimen_1290dp = 0x7f060339;

        public static final int dimen_1291dp = 0x7f06033a;

        public static final int dimen_1292dp = 0x7f06033b;

        public static final int dimen_1293dp = 0x7f06033c;

        public static final int dimen_1294dp = 0x7f06033d;

        public static final int dimen_1295dp = 0x7f06033e;

        public static final int dimen_1296dp = 0x7f06033f;

        public static final int dimen_1297dp = 0x7f060340;

        public static final int dimen_1298dp = 0x7f060341;

        public static final int dimen_1299dp = 0x7f060342;

        public static final int dimen_129dp = 0x7f060343;

        public static final int dimen_12dp = 0x7f060344;

        public static final int dimen_12sp = 0x7f060345;

        public static final int dimen_1300dp = 0x7f060346;

        public static final int dimen_1301dp = 0x7f060347;

        public static final int dimen_1302dp = 0x7f060348;

        public static final int dimen_1303dp = 0x7f060349;

        public static final int dimen_1304dp = 0x7f06034a;

        public static final int dimen_1305dp = 0x7f06034b;

        public static final int dimen_1306dp = 0x7f06034c;

        public static final int dimen_1307dp = 0x7f06034d;

        public static final int dimen_1308dp = 0x7f06034e;

        public static final int dimen_1309dp = 0x7f06034f;

        public static final int dimen_130dp = 0x7f060350;

        public static final int dimen_1310dp = 0x7f060351;

        public static final int dimen_1311dp = 0x7f060352;

        public static final int dimen_1312dp = 0x7f060353;

        public static final int dimen_1313dp = 0x7f060354;

        public static final int dimen_1314dp = 0x7f060355;

        public static final int dimen_1315dp = 0x7f060356;

        public static final int dimen_1316dp = 0x7f060357;

        public static final int dimen_1317dp = 0x7f060358;

        public static final int dimen_1318dp = 0x7f060359;

        public static final int dimen_1319dp = 0x7f06035a;

        public static final int dimen_131dp = 0x7f06035b;

        public static final int dimen_1320dp = 0x7f06035c;

        public static final int dimen_1321dp = 0x7f06035d;

        public static final int dimen_1322dp = 0x7f06035e;

        public static final int dimen_1323dp = 0x7f06035f;

        public static final int dimen_1324dp = 0x7f060360;

        public static final int dimen_1325dp = 0x7f060361;

        public static final int dimen_1326dp = 0x7f060362;

        public static final int dimen_1327dp = 0x7f060363;

        public static final int dimen_1328dp = 0x7f060364;

        public static final int dimen_1329dp = 0x7f060365;

        public static final int dimen_132dp = 0x7f060366;

        public static final int dimen_1330dp = 0x7f060367;

        public static final int dimen_1331dp = 0x7f060368;

        public static final int dimen_1332dp = 0x7f060369;

        public static final int dimen_1333dp = 0x7f06036a;

        public static final int dimen_1334dp = 0x7f06036b;

        public static final int dimen_1335dp = 0x7f06036c;

        public static final int dimen_1336dp = 0x7f06036d;

        public static final int dimen_1337dp = 0x7f06036e;

        public static final int dimen_1338dp = 0x7f06036f;

        public static final int dimen_1339dp = 0x7f060370;

        public static final int dimen_133dp = 0x7f060371;

        public static final int dimen_1340dp = 0x7f060372;

        public static final int dimen_1341dp = 0x7f060373;

        public static final int dimen_1342dp = 0x7f060374;

        public static final int dimen_1343dp = 0x7f060375;

        public static final int dimen_1344dp = 0x7f060376;

        public static final int dimen_1345dp = 0x7f060377;

        public static final int dimen_1346dp = 0x7f060378;

        public static final int dimen_1347dp = 0x7f060379;

        public static final int dimen_1348dp = 0x7f06037a;

        public static final int dimen_1349dp = 0x7f06037b;

        public static final int dimen_134dp = 0x7f06037c;

        public static final int dimen_1350dp = 0x7f06037d;

        public static final int dimen_1351dp = 0x7f06037e;

        public static final int dimen_1352dp = 0x7f06037f;

        public static final int dimen_1353dp = 0x7f060380;

        public static final int dimen_1354dp = 0x7f060381;

        public static final int dimen_1355dp = 0x7f060382;

        public static final int dimen_1356dp = 0x7f060383;

        public static final int dimen_1357dp = 0x7f060384;

        public static final int dimen_1358dp = 0x7f060385;

        public static final int dimen_1359dp = 0x7f060386;

        public static final int dimen_135dp = 0x7f060387;

        public static final int dimen_1360dp = 0x7f060388;

        public static final int dimen_1361dp = 0x7f060389;

        public static final int dimen_1362dp = 0x7f06038a;

        public static final int dimen_1363dp = 0x7f06038b;

        public static final int dimen_1364dp = 0x7f06038c;

        public static final int dimen_1365dp = 0x7f06038d;

        public static final int dimen_1366dp = 0x7f06038e;

        public static final int dimen_1367dp = 0x7f06038f;

        public static final int dimen_1368dp = 0x7f060390;

        public static final int dimen_1369dp = 0x7f060391;

        public static final int dimen_136dp = 0x7f060392;

        public static final int dimen_1370dp = 0x7f060393;

        public static final int dimen_1371dp = 0x7f060394;

        public static final int dimen_1372dp = 0x7f060395;

        public static final int dimen_1373dp = 0x7f060396;

        public static final int dimen_1374dp = 0x7f060397;

        public static final int dimen_1375dp = 0x7f060398;

        public static final int dimen_1376dp = 0x7f060399;

        public static final int dimen_1377dp = 0x7f06039a;

        public static final int dimen_1378dp = 0x7f06039b;

        public static final int dimen_1379dp = 0x7f06039c;

        public static final int dimen_137dp = 0x7f06039d;

        public static final int dimen_1380dp = 0x7f06039e;

        public static final int dimen_1381dp = 0x7f06039f;

        public static final int dimen_1382dp = 0x7f0603a0;

        public static final int dimen_1383dp = 0x7f0603a1;

        public static final int dimen_1384dp = 0x7f0603a2;

        public static final int dimen_1385dp = 0x7f0603a3;

        public static final int dimen_1386dp = 0x7f0603a4;

        public static final int dimen_1387dp = 0x7f0603a5;

        public static final int dimen_1388dp = 0x7f0603a6;

        public static final int dimen_1389dp = 0x7f0603a7;

        public static final int dimen_138dp = 0x7f0603a8;

        public static final int dimen_1390dp = 0x7f0603a9;

        public static final int dimen_1391dp = 0x7f0603aa;

        public static final int dimen_1392dp = 0x7f0603ab;

        public static final int dimen_1393dp = 0x7f0603ac;

        public static final int dimen_1394dp = 0x7f0603ad;

        public static final int dimen_1395dp = 0x7f0603ae;

        public static final int dimen_1396dp = 0x7f0603af;

        public static final int dimen_1397dp = 0x7f0603b0;

        public static final int dimen_1398dp = 0x7f0603b1;

        public static final int dimen_1399dp = 0x7f0603b2;

        public static final int dimen_139dp = 0x7f0603b3;

        public static final int dimen_13dp = 0x7f0603b4;

        public static final int dimen_13sp = 0x7f0603b5;

        public static final int dimen_1400dp = 0x7f0603b6;

        public static final int dimen_1401dp = 0x7f0603b7;

        public static final int dimen_1402dp = 0x7f0603b8;

        public static final int dimen_1403dp = 0x7f0603b9;

        public static final int dimen_1404dp = 0x7f0603ba;

        public static final int dimen_1405dp = 0x7f0603bb;

        public static final int dimen_1406dp = 0x7f0603bc;

        public static final int dimen_1407dp = 0x7f0603bd;

        public static final int dimen_1408dp = 0x7f0603be;

        public static final int dimen_1409dp = 0x7f0603bf;

        public static final int dimen_140dp = 0x7f0603c0;

        public static final int dimen_1410dp = 0x7f0603c1;

        public static final int dimen_1411dp = 0x7f0603c2;

        public static final int dimen_1412dp = 0x7f0603c3;

        public static final int dimen_1413dp = 0x7f0603c4;

        public static final int dimen_1414dp = 0x7f0603c5;

        public static final int dimen_1415dp = 0x7f0603c6;

        public static final int dimen_1416dp = 0x7f0603c7;

        public static final int dimen_1417dp = 0x7f0603c8;

        public static final int dimen_1418dp = 0x7f0603c9;

        public static final int dimen_1419dp = 0x7f0603ca;

        public static final int dimen_141dp = 0x7f0603cb;

        public static final int dimen_1420dp = 0x7f0603cc;

        public static final int dimen_1421dp = 0x7f0603cd;

        public static final int dimen_1422dp = 0x7f0603ce;

        public static final int dimen_1423dp = 0x7f0603cf;

        public static final int dimen_1424dp = 0x7f0603d0;

        public static final int dimen_1425dp = 0x7f0603d1;

        public static final int dimen_1426dp = 0x7f0603d2;

        public static final int dimen_1427dp = 0x7f0603d3;

        public static final int dimen_1428dp = 0x7f0603d4;

        public static final int dimen_1429dp = 0x7f0603d5;

        public static final int dimen_142dp = 0x7f0603d6;

        public static final int dimen_1430dp = 0x7f0603d7;

        public static final int dimen_1431dp = 0x7f0603d8;

        public static final int dimen_1432dp = 0x7f0603d9;

        public static final int dimen_1433dp = 0x7f0603da;

        public static final int dimen_1434dp = 0x7f0603db;

        public static final int dimen_1435dp = 0x7f0603dc;

        public static final int dimen_1436dp = 0x7f0603dd;

        public static final int dimen_1437dp = 0x7f0603de;

        public static final int dimen_1438dp = 0x7f0603df;

        public static final int dimen_1439dp = 0x7f0603e0;

        public static final int dimen_143dp = 0x7f0603e1;

        public static final int dimen_1440dp = 0x7f0603e2;

        public static final int dimen_1441dp = 0x7f0603e3;

        public static final int dimen_1442dp = 0x7f0603e4;

        public static final int dimen_1443dp = 0x7f0603e5;

        public static final int dimen_1444dp = 0x7f0603e6;

        public static final int dimen_1445dp = 0x7f0603e7;

        public static final int dimen_1446dp = 0x7f0603e8;

        public static final int dimen_1447dp = 0x7f0603e9;

        public static final int dimen_1448dp = 0x7f0603ea;

        public static final int dimen_1449dp = 0x7f0603eb;

        public static final int dimen_144dp = 0x7f0603ec;

        public static final int dimen_1450dp = 0x7f0603ed;

        public static final int dimen_1451dp = 0x7f0603ee;

        public static final int dimen_1452dp = 0x7f0603ef;

        public static final int dimen_1453dp = 0x7f0603f0;

        public static final int dimen_1454dp = 0x7f0603f1;

        public static final int dimen_1455dp = 0x7f0603f2;

        public static final int dimen_1456dp = 0x7f0603f3;

        public static final int dimen_1457dp = 0x7f0603f4;

        public static final int dimen_1458dp = 0x7f0603f5;

        public static final int dimen_1459dp = 0x7f0603f6;
    }
}
