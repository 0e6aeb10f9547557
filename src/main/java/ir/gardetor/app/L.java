/*
 * Translates Persian interface text into English while the static flag en is set, and hands text
 * back untouched otherwise. Class initialisation fills a hash map of whole phrases, plus two
 * parallel arrays of compiled patterns and their replacement templates. t is the entry point: it
 * forwards to translate only non-null strings that hold an Arabic-block character. translate trims
 * the string, tries the map, then the first pattern that matches a digit-normalised copy, then
 * word replacements, and finally restores the outer whitespace. num turns Persian digits into
 * ASCII, both before pattern matching and on every translated result.
 */
package ir.gardetor.app;

import java.util.HashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Translates Persian UI strings into English while English mode is on.
 *
 * Lookup order in translate(): the exact-string table first, then
 * the regex patterns, then the token replacements on whatever is left.
 *
 * Persian digits inside strings are always converted to ASCII so English
 * mode never leaves Persian numerals behind.
 */
final class L {

  /**
   * Starts false, so until it is set t returns every input unchanged. t reads it on each call,
   * which means a string passed through before the switch keeps its Persian form.
   */
  static boolean en = false;

  /** Whole-phrase translations, keyed by the exact (trimmed) Persian string. */
  private static final HashMap<String, String> exactStrings = new HashMap<String, String>();

  /**
   * Replacement templates, index-aligned with regexPatterns; $1, $2 and so on refer to the capture
   * groups of the pattern at the same index. Both arrays must keep the same length and order.
   */
  private static String[] regexReplacements;
  /**
   * Searched from index 0 by translate, which stops at the first pattern that finds a match. The
   * order of the source list therefore decides which rewrite wins when several could apply.
   */
  private static Pattern[] regexPatterns;

  static {
  // Keys are compared with the trimmed text as it arrives, before any digit conversion. A key
  // written with Persian digits, such as the seconds labels, only matches text that also uses
  // Persian digits; text with ASCII digits falls through to the patterns instead. A few entries
  // map a string to itself, such as the language names, so those stay in their own script even in
  // English mode. Any hit here also skips the token pass.
  String[][] exactPairs = {
      {"نوبت اضافه", "Extra turn"},
      {"دو دیوار", "Two walls"},
      {"پاک‌کن", "Eraser"},
      {"یخ", "Freeze"},
      {"عقب‌نشینی", "Push back"},
      {"گردباد", "Tornado"},
      {"کلید", "Key"},
      {"اول یک کلید بردار، بعد به ردیف روبه‌رو برس", "Grab a key first, then reach the far row"},
      {"جابه‌جایی هدف", "Move goal"},
      {"کارتی نداری؛ روی کارت‌های صفحه برو", "No cards yet — step on the board's cards"},
      {"هدفت جابه‌جا شد", "Your goal moved"},
      {"الان این کارت کار نمی‌کند", "This card can't be used now"},
      {"اینجا نمی‌شود", "Not here"},
      {"گردباد دو دیوار را برد", "A tornado swept away two walls"},
      {"اول کلیدِ طلایی را بردار، بعد به ردیفِ روبه‌رو برس. بی کلید، رسیدن حساب نیست!", "Grab the golden key first, then reach the far row. Without the key, arriving doesn't count!"},
      {"ادامه با گوگل", "Continue with Google"},
      {"وارد شدی", "You're signed in"},
      {"به برنامه‌ی راه‌بند برگرد؛ خودش وارد می‌شود.", "Go back to the WallRush Pro app; it signs you in by itself."},
      {"برای ادامه به برنامه‌ی راه‌بند برگرد.", "Go back to the WallRush Pro app to continue."},
      {"برگشت به برنامه", "Back to the app"},
      {"صدای بقیه: روشن", "Others' voices: on"},
      {"صدای بقیه: خاموش", "Others' voices: off"},
      {"میکروفون روشن شد؛ بقیه صدایت را می‌شنوند", "Mic on; everyone can hear you"},
      {"اجازه‌ی میکروفون داده نشد", "Microphone permission denied"},
      {"گفتگوی صوتی روی این گوشی راه نیفتاد", "Voice chat couldn't start on this phone"},
      {"مرورگری برای ورود با گوگل پیدا نشد", "No browser found for Google sign-in"},
      {"ویرایش اسم و رنگ", "Edit name & colour"},
      {"درباره‌ی بازی", "About"},
      {"راه‌بند", "WallRush Pro"},
      {"راه حریف را ببند، زودتر برس!", "Block their path, get there first!"},
      {"ادامه‌ی بازی", "Resume game"},
      {"بازی با ربات", "Play vs computer"},
      {"تنها بازی کن؛ آسان، متوسط یا سخت", "Play solo; easy, medium or hard"},
      {"چند نفره روی یک گوشی", "Pass & play"},
      {"گوشی را نوبتی دست‌به‌دست کنید", "Take turns on one phone"},
      {"بازی با دوستان", "Play with friends"},
      {"هر کس با گوشی خودش، روی یک شبکه", "Each on their own phone, same network"},
      {"راهنما", "How to play"}, {"تنظیمات", "Settings"},
      {"برگشت", "Back"}, {"بازگشت", "Back"},
      {"کدام بازی؟", "Which game?"},
      {"ربات چقدر قوی باشد؟", "How strong is the computer?"},
      {"آسان", "Easy"}, {"متوسط", "Medium"},
      {"سخت", "Hard"}, {"حرفه‌ای", "Pro"},
      {"تعداد ربات‌ها", "Number of computers"},
      {"کمتر", "Fewer"}, {"بیشتر", "More"},
      {"چه کسانی بازی می‌کنند؟", "Who is playing?"},
      {"اضافه کردن بازیکن", "Add player"},
      {"تنظیمات بیشتر", "More settings"},
      {"دیوار هر نفر", "Walls per player"},
      {"دیوار کمتر", "Fewer walls"},
      {"دیوار بیشتر", "More walls"},
      {"زمان هر حرکت", "Time per move"},
      {"آزاد", "Unlimited"},
      {"۳۰ ثانیه", "30 s"},
      {"شروع بازی", "Start game"},
      {"بازیکن‌های وصل‌شده", "Connected players"},
      {"بازیکن‌های وصل شده", "Connected players"},
      {"بقیه هم بیایند", "Let the others join"},
      {"با دوربین گوشی این کد را اسکن کنید تا بازی در مرورگر باز شود. آیفون هم کار می‌کند.", "Scan this code with a phone camera to open the game in the browser. iPhone works too."},
      {"شروع برای همه", "Start for everyone"},
      {"بازگشت به بازی", "Back to game"},
      {"اسم و رنگ من", "My name & colour"},
      {"صدا", "Sound"},
      {"لرزش گوشی", "Vibration"},
      {"کیفیت تصویر", "Graphics quality"},
      {"«خودکار» روی گوشی‌های ضعیف سبک‌تر می‌شود", "“Auto” goes lighter on weak phones"},
      {"خودکار", "Auto"}, {"زیبا", "Fancy"}, {"سبک", "Light"},
      {"پاک کردن همه‌ی اطلاعات ذخیره‌شده", "Erase all saved data"},
      {"چطور بازی کنیم؟", "How to play"},
      {"توقف", "Paused"}, {"شروع", "Start"},
      {"دیوار افقی", "Horizontal wall"}, {"دیوار عمودی", "Vertical wall"},
      {"دیوار را بکش روی صفحه", "Drag a wall onto the board"},
      {"مرجان", "Coral"}, {"نعنا", "Mint"}, {"آسمان", "Sky"},
      {"یاس", "Jasmine"}, {"نارنج", "Orange"}, {"گلی", "Pink"},
      {"فیروزه", "Turquoise"}, {"پسته", "Pistachio"},
      {"بازیکن", "Player"},
      {"مهره فقط روی نقطه‌چین‌های خالی می‌نشیند", "A pawn can only sit on an empty dotted spot"},
      {"بازی فکری چند نفره؛ راه حریف را ببند و زودتر برس.", "A multiplayer strategy game; block their path and get there first."},
      {"سازنده", "Made by"}, {"فون پلاس", "Example Studio"}, {"وب‌سایت", "Website"},
      {"نسخه", "Version"},
      {"فون پلاس. همه‌ی حقوق محفوظ است.", "Example Studio. All rights reserved."},
      {"فونت‌ها: وزیرمتن و لاله‌زار (مجوز OFL) · موتور گرافیک: PixiJS (مجوز MIT)",
          "Fonts: Vazirmatn & Lalezar (OFL) · Graphics engine: PixiJS (MIT)"},
      {"باشه", "OK"},
      {"سلام!", "Hello!"}, {"اسم و رنگ", "Name & colour"},
      {"اسمت را بنویس تا در بازی‌ها نشان داده شود.", "Type your name so it shows in games."},
      {"هر وقت خواستی عوضش کن.", "Change it any time."},
      {"اسم تو", "Your name"}, {"بزن بریم", "Let's go"}, {"ذخیره", "Save"},
      {"اول اسمت را بنویس", "Type your name first"},
      {"با ربات", "vs computer"}, {"چند نفره", "Pass & play"},
      {"حذف", "Remove"}, {"استاندارد", "Standard"},
      {"کمتر از استاندارد؛ بازی سریع‌تر", "Fewer than standard; faster game"},
      {"کمتر از استاندارد؛ سریع‌تر", "Fewer than standard; faster"},
      {"بیشتر از استاندارد؛ تاکتیکی‌تر", "More than standard; more tactical"},
      {"پاک شود؟", "Erase everything?"},
      {"اسم، تنظیمات و بازی ذخیره‌شده پاک می‌شوند.", "Your name, settings and saved game will be erased."},
      {"بله، پاک کن", "Yes, erase"}, {"نه", "No"},
      {"هدف", "Goal"},
      {"مهره‌ات را زودتر از بقیه به ردیف رنگی روبه‌رو برسان.", "Get your pawn to the coloured row opposite before anyone else."},
      {"هر نوبت یک کار", "One action per turn"},
      {"یا مهره را یک خانه جابه‌جا کن (روی نقطه‌های روشن بزن) یا یک دیوار بگذار.", "Either move your pawn one square (tap a lit dot) or place a wall."},
      {"دیوار بگذار", "Place walls"},
      {"تکه‌ی دیوار پایین صفحه را بکش روی صفحه و رها کن. دیوار جلوی دو خانه را می‌گیرد.", "Drag a wall piece from the bottom onto the board and drop it. A wall blocks two squares."},
      {"پرش", "Jumping"},
      {"اگر حریف جلویت باشد، از رویش بپر. اگر پشتش دیوار باشد، مورب بپر.", "If an opponent is in front of you, jump over. If there's a wall behind them, jump diagonally."},
      {"راه را کامل نبند", "Never seal the path"},
      {"نمی‌شود راه کسی را کاملاً بست. دیوار قرمز یعنی آن‌جا مجاز نیست.", "You can't completely block anyone. A red wall means it's not allowed there."},
      {"حالت‌های بازی", "Game modes"},
      {"به ردیفِ روبه‌رویِ خودت برس.", "Reach the row opposite you."},
      {"اول به ردیف بالای صفحه برس.", "Be first to reach the top row."},
      {"اول به خانه‌ی طلاییِ وسط برس.", "Be first to reach the golden centre square."},
      {"اولین نفری باش که ۳ گنج (الماس) جمع می‌کند؛ هر بار که یکی برداشته شود، یکی تازه پیدا می‌شود.", "Be first to collect 3 gems; each time one is taken, a new one appears."},
      {"به ردیفِ روبه‌رو برس. دیوارها بعد از ۳ دور فرو می‌ریزند و دیوارش پس نمی‌گردد؛ پس بی‌حساب خرجشان نکن!", "Reach the row opposite. Walls crumble after 3 rounds and aren't returned, so don't waste them!"},
      {"هدف:", "Goal:"},
      {"۱.", "1."}, {"۲.", "2."}, {"۳.", "3."}, {"۴.", "4."},
      {"قبل از شروع می‌توانی مهره‌ات را روی یکی از نقطه‌چین‌ها بکشی، بعد «شروع» را بزنی.",
              "Before starting you can drag your pawn onto one of the dotted spots, then press “Start”."},
      {"هر نوبت فقط یک کار می‌کنی: مهره را یک خانه ببر (نقطه‌های رنگی را لمس کن)،", "Each turn you do just one thing: move your pawn one square (tap a coloured dot),"},
      {"یا", "or"},
      {"یک دیوار بگذار.", "place a wall."},
      {"دیوار را از پایین صفحه بردار، روی صفحه بکش و رها کن. راه هیچ‌کس را نمی‌شود کاملاً بست.",
              "Pick a wall from the bottom, drag it onto the board and drop it. Nobody's path can be fully blocked."},
      {"قاب دور صفحه و کارت بالا همیشه به رنگ کسی است که نوبتش است.", "The board frame and the top card are always the colour of whoever's turn it is."},
      {"فهمیدم، بزن بریم", "Got it, let's go"},
      {"حذف شد", "Out"},
      {"اگر خواستی مهره‌ات را روی یکی از نقطه‌چین‌ها بکش. فاصله‌ی همه تا هدف برابر است.", "If you like, drag your pawn to a dotted spot. Everyone is the same distance from the goal."},
      {"منتظر میزبان", "Waiting for host"},
      {"قطعاً برنده است!", "is the sure winner!"},
      {"نوبت توئه!", "Your turn!"},
      {"راهی ندارد؛ نوبتش رد شد", "has no move; turn skipped"},
      {"یک گنج برداشت", "picked up a gem"},
      {"اینجا نمی‌شود دیوار گذاشت", "Can't place a wall here"},
      {"برنده‌ی قطعی؛ دیگر کسی نمی‌توانست جلویش را بگیرد", "Sure winner; nobody could stop them anymore"},
      {"بازی چند دقیقه بی‌حرکت ماند و بسته شد", "Nobody moved for a few minutes, so the game was closed"},
      {"برد!", "wins!"}, {"بردی!", "You won!"},
      {"برد", "Win"},
      {"منتظر میزبان…", "Waiting for host…"},
      {"بازی دوباره", "Play again"}, {"دوباره", "Again"},
      {"منوی اصلی", "Main menu"},
      {"این بار ربات برد. دوباره امتحان کن!", "The computer won this time. Try again!"},
      {"منو", "Menu"},
      {"بازی آنلاین متوقف نمی‌شود؛ اگر بروی، وقتی نوبتت شود ربات به جایت حرکت می‌کند تا برگردی.",
              "An online game doesn't pause; if you leave, a bot moves for you on your turn until you're back."},
      {"ادامه", "Resume"},
      {"رفتن به منوی آنلاین", "Go to online menu"},
      {"خاموش کردن صدا", "Turn sound off"},
      {"روشن کردن صدا", "Turn sound on"},
      {"تسلیم شدن", "Resign"},
      {"تسلیم می‌شوی؟", "Resign?"},
      {"این بازی را می‌بازی و بقیه ادامه می‌دهند.", "You'll lose this game and the others carry on."},
      {"بله، تسلیم", "Yes, resign"},
      {"بازی برای بقیه ادامه دارد.", "The game goes on for the others."},
      {"بازی ذخیره شده؛ هر وقت برگردی ادامه می‌دهی.", "Game saved; continue whenever you're back."},
      {"شروع دوباره", "Restart"}, {"خروج به منو", "Exit to menu"},
      {"همه به یک وای‌فای وصل شوند، یا یک نفر هات‌اسپات روشن کند و بقیه به آن وصل شوند. بعد میزبان در برنامه‌ی اندرویدِ راه‌بند «میزبان شو» را بزند. بقیه یا در همان برنامه بازی را پیدا می‌کنند، یا کد QR میزبان را با دوربین اسکن می‌کنند (آیفون هم کار می‌کند).", "Everyone joins the same Wi-Fi, or one person turns on a hotspot and the others connect to it. Then the host taps “Host a game” in the Android app. Others find the game in the app, or scan the host's QR code with the camera (iPhone works too)."},
      {"فهمیدم", "Got it"},
      {"اتصال قطع شد؛ دوباره وصل می‌شوم…", "Connection lost; reconnecting…"},
      {"در حال اتصال به میزبان…", "Connecting to host…"},
      {"تو میزبانی. حالت بازی را انتخاب کن و وقتی همه آمدند «شروع» را بزن.", "You're the host. Pick a mode and press “Start” when everyone's here."},
      {"وصل شدی! منتظر بمان تا میزبان بازی را شروع کند.", "Connected! Wait for the host to start."},
      {"میزبان", "Host"},
      {"در حال اتصال…", "Connecting…"},
      {"منتظر شروع میزبان…", "Waiting for the host to start…"},
      {"روبه‌رو", "Face to face"},
      {"هر کس به ضلع روبه‌رویش برسد", "Reach the side opposite you"},
      {"مسابقه", "Race"},
      {"همه از پایین به ردیف بالا", "Everyone races to the top row"},
      {"خانه‌ی طلایی", "Golden square"},
      {"همه به سمت خانه‌ی وسط", "Everyone heads for the centre"},
      {"گنج‌یابی", "Treasure hunt"},
      {"اولین کسی که ۳ گنج جمع کند", "First to collect 3 gems"},
      {"دیوار موقت", "Crumbling walls"},
      {"دیوارها بعد از ۳ دور فرو می‌ریزند", "Walls crumble after 3 rounds"},
      {"گنج", "gems"},
      {"بقیه از بازی حذف شدند", "Everyone else is out"},
      {"دیوار گذاشت", "placed a wall"},
      {"اتصال به سرور برقرار نشد؛ اینترنت را بررسی کن",
              "Couldn't reach the server; check your internet"},
      {"خطای سرور", "Server error"},
      {"بازی آنلاین", "Online game"},
      {"برگشت به بازی", "Back to game"},
      {"بازی‌ات هنوز ادامه دارد", "Your game is still going"},
      {"حریف تصادفی", "Random opponent"},
      {"با یک بازیکن آنلاین دیگر بازی کن", "Play against another online player"},
      {"ساخت اتاق", "Create a room"},
      {"یک کد بگیر و دوستانت را بیاور", "Get a code and bring your friends"},
      {"ورود با کد اتاق", "Join with a room code"},
      {"کدی که دوستت داده را بزن", "Enter the code your friend gave you"},
      {"دوستان", "Friends"},
      {"دوست اضافه کن و دعوتشان کن", "Add friends and invite them"},
      {"نصب برنامه روی این دستگاه", "Install the app on this device"},
      {"دانلود برنامه‌ی اندروید", "Download the Android app"},
      {"ورود با گوگل", "Sign in with Google"},
      {"برنامه‌ی راه‌بند این صفحه را باز کرده تا با حساب گوگلت وارد شوی.", "The WallRush Pro app opened this page so you can sign in with your Google account."},
      {"دکمه‌ی «ادامه با گوگل» پایین را بزن", "Tap the “Continue with Google” button below"},
      {"حساب گوگلت را انتخاب کن", "Choose your Google account"},
      {"خودت به برنامه برمی‌گردی و وارد شده‌ای", "You go back to the app, signed in"},
      {"کمی صبر کن…", "One moment…"},
      {"ورود با گوگل فعلاً در دسترس نیست.", "Google sign-in isn't available right now."},
      {"اتاق", "Room"},
      {"کد اتاق", "Room code"},
      {"کپی کد", "Copy code"},
      {"فرستادن", "Send"},
      {"بازیکن‌ها", "Players"},
      {"۳۰", "30"}, {"۴۵", "45"}, {"۶۰ ثانیه", "60 s"},
      {"دعوت دوستان", "Invite friends"},
      {"نام کاربری", "Username"},
      {"دعوت", "Invite"},
      {"ترک اتاق", "Leave room"},
      {"نام کاربری دوستت", "Your friend's username"},
      {"افزودن", "Add"},
      {"دوستان من", "My friends"},
      {"حریف تصادفی، دوستان و اتاق", "Random opponent, friends and rooms"},
      {"کد تأیید", "Verification code"},
      {"فرستاده شد. اگر نیامد، پوشه‌ی هرزنامه را هم ببین.",
              "was sent. If it doesn't arrive, check your spam folder."},
      {"تأیید", "Verify"},
      {"ارسال دوباره‌ی کد", "Resend code"},
      {"تغییر ایمیل", "Change email"},
      {"کد دوباره فرستاده شد", "Code sent again"},
      {"دوستانت با این نام پیدایت می‌کنند. حروف انگلیسی، عدد، نقطه یا _ (۳ تا ۱۶ حرف).", "Friends find you by this name. Letters, digits, dot or _ (3–16 characters)."},
      {"رنگ مهره‌ات", "Your pawn colour"}, {"ذخیره و ادامه", "Save & continue"},
      {"بازیابی رمز", "Reset password"}, {"ایمیل", "Email"},
      {"فرستادن کد", "Send code"}, {"کد ۶ رقمی", "6-digit code"}, {"رمز تازه", "New password"},
      {"تغییر رمز", "Change password"},
      {"اگر این ایمیل ثبت شده باشد، کد فرستاده شد", "If this email is registered, a code was sent"},
      {"ایمیل حسابت را بنویس تا کد بازیابی برایت بفرستیم.", "Enter your account email and we'll send you a reset code."},
      {"رمز تازه (حداقل ۶ حرف)", "New password (6+ characters)"},
      {"اگر", "If"}, {"ثبت شده باشد، کد ۶ رقمی برایش فرستاده شد. اگر نیامد، پوشه‌ی هرزنامه را هم ببین.", "is registered, a 6-digit code was sent to it. If it doesn't arrive, check your spam folder."},
      {"ورود", "Sign in"}, {"ثبت‌نام", "Sign up"},
      {"با ایمیل حساب بساز تا با همه بازی کنی و دوست اضافه کنی.", "Create an account with your email to play with everyone and add friends."},
      {"با ایمیل و رمزت وارد شو.", "Sign in with your email and password."},
      {"رمز (حداقل ۶ حرف)", "Password (min. 6 characters)"},
      {"رمز", "Password"},
      {"ساخت حساب", "Create account"},
      {"رمز را فراموش کردم", "I forgot my password"},
      {"دوباره وارد شو", "Sign in again"},
      {"اتصال برقرار نیست؛ چند لحظه صبر کن", "Not connected; wait a moment"},
      {"اتصال قطع است؛ در حال وصل شدن دوباره…", "Disconnected; reconnecting…"},
      {"اتصال قطع شد؛ در حال وصل شدن… حرکت‌هایت محفوظ است", "Connection lost; reconnecting… your moves are safe"},
      {"آن بازی دیگر در جریان نیست", "That game is no longer running"},
      {"بازی به‌خاطر بی‌کاری بسته شد", "The game was closed for inactivity"},
      {"قطع شد؛ اگر برنگردد، ربات به جایش حرکت می‌کند", "Disconnected; if they don't return, a bot moves for them"},
      {"بازی را ترک کرد", "left the game"},
      {"برگشت به اتاق", "Back to room"},
      {"منوی آنلاین", "Online menu"},
      {"حریف رفته است", "Opponent left"},
      {"درخواست دوستی تازه", "new friend request"},
      {"اتاق من", "My room"},
      {"تغییر نام یا رنگ", "Change name or colour"},
      {"خروج از حساب", "Sign out"},
      {"بستن", "Close"},
      {"تعداد بازیکن", "Number of players"},
      {"پیدا کن", "Find"},
      {"بیخیال", "Never mind"},
      {"نفر", "players"},
      {"دنبال حریف…", "Looking for an opponent…"},
      {"نفره", "players"},
      {"لغو", "Cancel"},
      {"ورود با کد", "Join with code"},
      {"کد ۵ حرفی اتاق را بنویس.", "Type the 5-letter room code."},
      {"دعوتت کرد؛ بعد از بازی", "invited you; after the game"},
      {"دعوت به بازی", "Game invitation"},
      {"نه، ممنون", "No, thanks"},
      {"در حال بازی", "In a game"},
      {"دوست آنلاینی نیست؛ کد اتاق را برایشان بفرست.", "No friends online; send them the room code."},
      {"کد کپی شد", "Code copied"},
      {"متن دعوت کپی شد", "Invitation copied"},
      {"دعوت فرستاده شد", "Invitation sent"},
      {"درخواست‌های دوستی", "Friend requests"},
      {"قبول", "Accept"}, {"رد", "Decline"},
      {"آنلاین", "Online"}, {"آفلاین", "Offline"},
      {"هنوز دوستی نداری. نام کاربری دوستت را بالا بنویس.", "No friends yet. Type your friend's username above."},
      {"منتظر قبول", "Pending"},
      {"حذف دوست؟", "Remove friend?"},
      {"نصب روی آیفون", "Install on iPhone"},
      {"در سافاری دکمه‌ی «اشتراک‌گذاری» (مربع با فلش رو به بالا) را بزن و «Add to Home Screen» را انتخاب کن. بعد راه‌بند مثل یک برنامه باز می‌شود.",
              "In Safari tap the Share button (square with an up arrow) and choose “Add to Home Screen”. Gardetor then opens like an app."},
      {"ارسال ایمیل ممکن نشد؛ کمی بعد دوباره امتحان کن", "Couldn't send the email; try again shortly"},
      {"کد منقضی شده؛ دوباره بفرست", "Code expired; send it again"},
      {"تعداد تلاش زیاد بود؛ کد تازه بگیر", "Too many attempts; get a new code"},
      {"کد اشتباه است", "Wrong code"},
      {"ایمیل درست نیست", "Invalid email"},
      {"رمز باید حداقل ۶ حرف باشد", "Password must be at least 6 characters"},
      {"این ایمیل قبلاً ثبت شده؛ وارد شو", "This email is already registered; sign in"},
      {"حسابی با این ایمیل نیست", "No account with this email"},
      {"ایمیل یا رمز اشتباه است", "Wrong email or password"},
      {"بازیابی رمز روی این سرور فعال نیست", "Password reset isn't enabled on this server"},
      {"نام کاربری ۳ تا ۱۶ حرف انگلیسی، عدد، نقطه یا _ باشد", "Username: 3–16 letters, digits, dot or _"},
      {"این نام کاربری گرفته شده", "This username is taken"},
      {"درخواست زیاد بود؛ یک دقیقه صبر کن", "Too many requests; wait a minute"},
      {"درخواست نامعتبر", "Invalid request"},
      {"دعوتت را رد کرد", "declined your invitation"},
      {"کاربری با این نام پیدا نشد", "No user with this name"},
      {"خودت را نمی‌شود اضافه کرد", "You can't add yourself"},
      {"از قبل دوست هستید", "You're already friends"},
      {"درخواست دوستی‌ات را قبول کرد", "accepted your friend request"},
      {"حالا دوست هستید", "You're now friends"},
      {"درخواست قبلاً فرستاده شده", "Request already sent"},
      {"می‌خواهد با تو دوست شود", "wants to be your friend"},
      {"درخواست دوستی فرستاده شد", "Friend request sent"},
      {"درخواستی نیست", "No such request"},
      {"اول بازی فعلی‌ات را تمام کن", "Finish your current game first"},
      {"اتاقی با این کد نیست", "No room with this code"},
      {"اتاق پر است", "Room is full"},
      {"به اتاق آمد", "joined the room"},
      {"در اتاقی نیستی", "You're not in a room"},
      {"فقط میزبان تنظیم می‌کند", "Only the host can change settings"},
      {"فقط میزبان شروع می‌کند", "Only the host can start"},
      {"بازی در جریان است", "A game is in progress"},
      {"خودت را نمی‌شود دعوت کرد", "You can't invite yourself"},
      {"الان آنلاین نیست", "Not online right now"},
      {"الان در حال بازی است", "Is in a game right now"},
      {"دعوت زیاد بود؛ کمی صبر کن", "Too many invitations; wait a bit"},
      {"چند نوبت پشت سر هم وقتت تمام شد و از بازی کنار رفتی", "You ran out of time several turns in a row and were removed from the game"},
      {"وقتت تمام شد؛ یک حرکت به جایت انجام شد", "You ran out of time; a move was made for you"},
      {"وقتی نبودی، یک حرکت به جایت انجام شد", "A move was made for you while you were away"},
      {"بازی پیدا نشد", "Game not found"},
      {"تو در این بازی نیستی", "You're not in this game"},
      {"نوبت تو نیست", "It's not your turn"},
      {"این حرکت مجاز نیست", "That move isn't allowed"},
      {"تو در این بازی نبودی", "You weren't in this game"},
      {"یکی از بازیکن‌ها در بازی دیگری است", "One of the players is in another game"},
      {"حریف دیگر اینجا نیست", "Opponent is no longer here"},
      {"بازی", "Game"},
      {"دیوار", "walls"},
      {"زبان / Language", "زبان / Language"},
      {"با همه‌ی دنیا؛ حریف تصادفی، دوستان و اتاق", "Worldwide: random opponent, friends and rooms"},
      {"مرورگری پیدا نشد", "No browser found"},
      {"نشانی سرور آنلاین راه‌بند را وارد کن (یک بار).", "Enter the Gardetor online server address (once)."},
      {"برو", "Go"},
      {"رنگ مهره‌ات (اگر دو نفر یک رنگ بخواهند، به دومی رنگ آزاد دیگری می‌رسد)",
              "Your pawn colour (if two players pick the same, the second gets another free colour)"},
      {"تو", "you"}, {"ربات", "Computer"},
      {"نشانی سرور آنلاین", "Online server address"},
      {"هنوز وارد نشده", "Not signed in yet"},
      {"همه به یک وای‌فای وصل شوند (یا یک نفر هات‌اسپات روشن کند و بقیه به آن وصل شوند). بعد یک نفر «میزبان شو» را بزند؛ بقیه بازی او را در فهرست پایین می‌بینند.",
              "Everyone joins the same Wi-Fi (or one person turns on a hotspot and the others join it). Then one person taps “Host a game”; the rest see their game in the list below."},
      {"میزبان شو", "Host a game"},
      {"بازی‌های روی همین شبکه", "Games on this network"},
      {"یا نشانی میزبان را دستی بزن", "Or type the host address"},
      {"کسانی که برنامه ندارند (مثلاً آیفون) با دوربین این کد را اسکن کنند تا بازی در مرورگرشان باز شود.",
              "Anyone without the app (e.g. iPhone) can scan this code with the camera to open the game in their browser."},
      {"خروج از بازی شبکه‌ای", "Leave network game"},
      {"در حال گشتن… وقتی کسی روی همین وای‌فای یا هات‌اسپات میزبان شود، اینجا ظاهر می‌شود.",
              "Searching… when someone hosts on this Wi-Fi or hotspot, it shows up here."},
      {"هیچ پورت آزادی پیدا نشد", "No free port found"},
      {"اینجا می‌توانی زبان را عوض کنی", "You can change the language here"},
      {"زبان", "Language"},
      {"ظاهر", "Appearance"}, {"تیره", "Dark"}, {"روشن", "Bright"},
      {"رنگ‌بندی", "Palette"}, {"لاجورد", "Lapis"}, {"زمرد", "Emerald"},
      {"واکنش", "React"}, {"میکروفون", "Microphone"}, {"سبک مهره", "Piece style"}, {"شیشه", "Glass"}, {"سکه", "Coin"}, {"برج", "Tower"},
      {"گزارش اتصال", "Connection log"},
      {"کپی گزارش", "Copy log"},
      {"کپی گزارش خطا", "Copy error log"},
      {"کپی شد", "Copied"},
      {"فارسی", "فارسی"}, {"English", "English"},
      {"خودکار (زبان گوشی)", "Auto (phone language)"},
      {"مهره‌ها را روی نقطه‌چین‌ها بکشید تا جایشان عوض شود. نوبت اول:", "Drag pawns onto the dotted spots to swap places. First turn:"},
      {"وصل نشد (", "Couldn't connect ("},
      {"مطمئن شو میزبان هنوز در همین صفحه است و هر دو گوشی روی یک وای‌فای‌اند. اگر باز هم نشد، داده‌ی موبایل را خاموش کن یا روی گوشی میزبان هات‌اسپات روشن کن و بقیه به آن وصل شوند.",
              "). Make sure the host is still on this screen and both phones are on the same Wi-Fi. If it still fails, turn off mobile data or turn on a hotspot on the host phone and have the others join it."},
      {"۲۰۲۶ فون پلاس. همه‌ی حقوق محفوظ است.\nفونت‌ها: وزیرمتن و لاله‌زار (مجوز OFL)",
              "© 2026 Example Studio. All rights reserved.\nFonts: Vazirmatn & Lalezar (OFL)"},
      {"۱. قبل از شروع می‌توانی مهره‌ات را روی یکی از نقطه‌چین‌ها بکشی، بعد «شروع» را بزنی.",
              "1. Before starting you can drag your pawn onto one of the dotted spots, then press “Start”."},
      {"۲. هر نوبت فقط یک کار می‌کنی: مهره را یک خانه ببر (نقطه‌های رنگی را لمس کن)، یا یک دیوار بگذار.",
              "2. Each turn you do just one thing: move your pawn one square (tap a coloured dot), or place a wall."},
      {"۳. دیوار را از پایین صفحه بردار، روی صفحه بکش و رها کن. راه هیچ‌کس را نمی‌شود کاملاً بست.",
              "3. Pick a wall from the bottom, drag it onto the board and drop it. Nobody's path can be fully blocked."},
      {"۴. قاب دور صفحه و کارت بالا همیشه به رنگ کسی است که نوبتش است.",
              "4. The board frame and the top card are always the colour of whoever's turn it is."},
      {"© ۲۰۲۶ فون پلاس. همه‌ی حقوق محفوظ است.\nفونت‌ها: وزیرمتن و لاله‌زار (مجوز OFL)",
              "© 2026 Example Studio. All rights reserved.\nFonts: Vazirmatn & Lalezar (OFL)"},
      {"؟", "?"},
      {"آواتار", "Avatar"},
      {"بدون آواتار", "No avatar"},
      {"حساب آنلاین:", "Online account:"},
      {"تغییر نام کاربری", "Change username"},
      {"اسم، رنگ و آواتار از پروفایل خودت می‌آید.", "Your name, colour and avatar come from your profile."},
      {"(تو)", "(you)"},
      {"· میزبان", "· host"},
      {"(تو) · میزبان", "(you) · host"},
      {"آفرین!", "Well done!"}, {"عجله کن!", "Hurry up!"},
      {"اوه نه!", "Oh no!"},
      {"بازی خوبی بود", "Good game"},
      {"بازی آنلاین ادامه دارد؛ هر وقت برگردی سر جایت هستی.", "The online game goes on; your seat is kept until you come back."},
      {"ساختن بازی ممکن نشد:", "Couldn't create the game:"},
  };
  // Patterns run against the digit-normalised text. In Java, \d without the Unicode flag matches
  // only ASCII 0-9, so the numeric groups, and the literal 6 in the verification-code patterns,
  // only match because num ran first. List order matters, because the first match wins. For
  // example, the unanchored "نوبت اول:" pattern sits before the general "^نوبت (.+)$"; if it came
  // later, the general one would capture "اول: X" and yield "اول: X's turn". The pair of "وقت …
  // تمام شد" patterns differs only by an optional trailing period, so the second one catches the
  // dotted form.
  String[][] regexPairs = {
      {"^(.+) هدفش را جابه‌جا کرد$", "$1 moved their goal"},
      {"^(.+): نوبت اضافه!$", "$1: extra turn!"},
      {"^(.+) دو دیوار گرفت$", "$1 got two walls"},
      {"^(.+) یک دیوار را پاک کرد$", "$1 erased a wall"},
      {"^(.+) یخ زد$", "$1 is frozen"},
      {"^(.+) یک خانه عقب رفت$", "$1 was pushed back"},
      {"^(.+) کارت «(.+)» گرفت$", "$1 got the “$2” card"},
      {"^(.+) کلید را برداشت$", "$1 picked up the key"},
      {"^انفجار (\\d+) دیوار را برد$", "The blast destroyed $1 walls"},
      {"^(.+) کارت بازی کرد$", "$1 played a card"},
      {"^(\\d+) بار$", "$1 left"},
      {"^وصل نشد \\((.+?)\\)\\. مطمئن شو.*$", "Couldn't connect ($1). Make sure the host is still on this screen and both phones are on the same Wi-Fi. If it still fails, turn off mobile data or turn on a hotspot on the host phone and have the others join it."},
      {"^ساختن بازی ممکن نشد: (.+)$", "Couldn't create the game: $1"},
      {"^(\\d+) تا (\\d+) نفر$", "$1–$2 players"},
      {"^(.+) · (\\d+) تا (\\d+)$", "$1 · $2–$3"},
      {"^(\\d+) تا (\\d+)$", "$1–$2"},
      {"^رنگ (\\d+)$", "Colour $1"},
      {"^تا (\\d+) نفر$", "Up to $1 players"},
      {"^تا (\\d+)$", "Up to $1"},
      {"^اسم بازیکن (\\d+)$", "Player $1 name"},
      {"^(\\d+)/(\\d+) گنج · (\\d+) دیوار$", "$1/$2 gems · $3 walls"},
      {"^(\\d+) دیوار · (\\d+) قدم$", "$1 walls · $2 steps"},
      {"^(\\d+) دیوار$", "$1 walls"},
      {"نوبت اول: (.+)$", "First turn: $1"},
      {"^نوبت (.+)$", "$1's turn"},
      {"^وقت (.+) تمام شد$", "$1 ran out of time"},
      {"^(.+) دیوار گذاشت$", "$1 placed a wall"},
      {"^در (\\d+) حرکت$", "in $1 moves"},
      {"^(\\d+) گنج$", "$1 gems"},
      {"^(.+) برد!$", "$1 wins!"},
      {"^(.+) قطعاً برنده است!$", "$1 is the sure winner!"},
      {"^(.+) راهی ندارد؛ نوبتش رد شد$", "$1 has no move; turn skipped"},
      {"^(.+) یک گنج برداشت$", "$1 picked up a gem"},
      {"^برای این حالت حداقل (\\d+) نفر( آنلاین)? لازم است$", "This mode needs at least $1 players"},
      {"^حداقل (\\d+) نفر لازم است$", "At least $1 players needed"},
      {"^این حالت حداکثر (\\d+) نفر است؛ (بقیه تماشا می‌کنند|این دور را تماشا کن)$", "This mode allows at most $1 players; the rest will watch"},
      {"^شروع برای (\\d+) نفر$", "Start for $1 players"},
      {"^منتظر بقیه… \\((\\d+)/(\\d+)\\)$", "Waiting for the others… ($1/$2)"},
      {"^بازی دوباره \\((\\d+)/(\\d+) آماده\\)$", "Play again ($1/$2 ready)"},
      {"^(\\d+) برد از (\\d+)$", "$1 wins of $2"},
      {"^(\\d+) نفر آنلاین از (\\d+) دوست$", "$1 online of $2 friends"},
      {"^(\\d+) درخواست دوستی تازه$", "$1 new friend request(s)"},
      {"^میزبان (.+) را انتخاب کرده؛ منتظر شروع بمان\\.$", "The host picked $1; wait for it to start."},
      {"^(.+) \\(تو\\)$", "$1 (you)"},
      {"^(.+) · میزبان$", "$1 · host"},
      {"^دعوت برای (.+) فرستاده شد$", "Invitation sent to $1"},
      {"^(.+) بازی را ترک کرد$", "$1 left the game"},
      {"^بازیِ (.+)$", "$1's game"},
      {"^(.+) به اتاق آمد$", "$1 joined the room"},
      {"^(.+) دعوتت کرد؛ بعد از بازی$", "$1 invited you; after the game"},
      {"^(.+) تو را به اتاقش دعوت کرده \\((.+)\\)$", "$1 invited you to their room ($2)"},
      {"^(.+) تو را به اتاقش دعوت کرده$", "$1 invited you to their room"},
      {"^(.+) دعوتت را رد کرد$", "$1 declined your invitation"},
      {"^(.+) درخواست دوستی‌ات را قبول کرد$", "$1 accepted your friend request"},
      {"^(.+) می‌خواهد با تو دوست شود$", "$1 wants to be your friend"},
      {"^(.+) قطع شد؛ اگر برنگردد، ربات به جایش حرکت می‌کند$", "$1 disconnected; if they don't return, a bot moves for them"},
      {"^اگر (.+) ثبت شده باشد، کد 6 رقمی برایش فرستاده شد\\. اگر نیامد، پوشه‌ی هرزنامه را هم ببین\\.$", "If $1 is registered, a 6-digit code was sent to it. If it doesn't arrive, check your spam folder."},
      {"^کد 6 رقمی به (.+) فرستاده شد\\. اگر نیامد، پوشه‌ی هرزنامه را هم ببین\\.$", "A 6-digit code was sent to $1. If it doesn't arrive, check your spam folder."},
      {"^کد شما: (.+)$", "Your code: $1"},
      {"^بیا راه‌بند بازی کنیم! کد اتاق: (.+)$", "Let's play Gardetor! Room code: $1"},
      {"^وقت (.+) تمام شد\\.?$", "$1 ran out of time"},
      {"^(\\d+) ثانیه$", "$1 s"},
      {"^حریف رفته است$", "Opponent left"},
      {"^حساب آنلاین: (.+)$", "Online account: $1"},
      {"^(.+) · (\\d+) نفره$", "$1 · $2 players"},
      {"^(\\d+) نفره$", "$1 players"},
      {"^(.+) برگشت$", "$1 is back"},
  };
  // Copies every pair into the map in list order. If the same Persian key appears twice, put keeps
  // the later English value; one key in the list does repeat, with an identical value. The local
  // arrays are not referenced after this block, so only the map and the two pattern arrays remain.
  for (String[] pair : exactPairs) exactStrings.put(pair[0], pair[1]);
  // Sized from regexPairs so that pattern i and template i always come from the same source row.
  regexPatterns = new Pattern[regexPairs.length];
  // Same length as regexPatterns; translate indexes both with one counter, so the two allocations
  // must stay in step.
  regexReplacements = new String[regexPairs.length];
  // Walks the pairs in their listed order, which becomes the search order used later by translate.
  for (int i = 0; i < regexPairs.length; i++) {
      // Compiles each pattern once at class load, so translate does no regex parsing per call. A
      // malformed pattern would throw PatternSyntaxException here, and the class would then fail
      // to initialise with ExceptionInInitializerError.
      regexPatterns[i] = Pattern.compile(regexPairs[i][0]);
      // Templates are stored as written; Matcher.replaceAll interprets $n and backslashes at use
      // time, so a literal dollar sign in a template would need escaping.
      regexReplacements[i] = regexPairs[i][1];
  }
  }

  /** Word-level replacements applied to whatever is left after the exact
   *  and regex lookups: computer levels, colour names and a few labels. */
  private static final String[][] tokenPairs = {
      {"ربات آسان", "Computer Easy"}, {"ربات متوسط", "Computer Medium"},
      {"ربات سخت", "Computer Hard"}, {"ربات حرفه‌ای", "Computer Pro"},
      {"ربات", "Computer"},
      {"مرجان", "Coral"}, {"نعنا", "Mint"}, {"آسمان", "Sky"}, {"یاس", "Jasmine"},
      {"نارنج", "Orange"}, {"گلی", "Pink"}, {"فیروزه", "Turquoise"}, {"پسته", "Pistachio"},
      {"بازیکن", "Player"}, {"استاندارد", "Standard"},
  };

  /**
   * Cheap filter for t: strings with no Arabic-block character, such as pure ASCII,
   * already-English text or ASCII numbers, skip trimming, lookup and the pattern scan entirely. It
   * returns at the first hit, so long Persian strings usually stop after a few characters.
   */
  private static boolean containsPersian(String s) {
    // Any character in the Arabic-script block counts as Persian text.
    for (int k = 0; k < s.length(); k++) {
      // Indexed access over UTF-16 code units is enough here because the whole Arabic block lies
      // in the Basic Multilingual Plane, so no surrogate pair can fall inside the range.
      char c = s.charAt(k);
      // The range U+0600 to U+06FF includes the Persian digits and the Arabic question mark. A
      // string made only of "۳۰" or "؟" therefore still reaches translate, where exact entries
      // exist for both.
      if (c >= 0x0600 && c <= 0x06FF) return true;
    }
    // Also the result for an empty string, which t then returns unchanged.
    return false;
  }

  /** Converts Persian numerals (۰-۹) to ASCII (0-9). */
  static String num(String s) {
    // A new builder is used on every call, even when no Persian digit is present; callers then get
    // an equal but separate string back. A null argument would throw NullPointerException from
    // toCharArray, but translate never passes null.
    StringBuilder sb = new StringBuilder();
    // Converts character by character, one output character per input character. The result
    // therefore has the same length as the input, and positions in it line up with the original.
    for (char c : s.toCharArray()) {
      // Only the Extended Arabic-Indic digits U+06F0 to U+06F9 are converted. Arabic-Indic digits
      // U+0660 to U+0669 and every other character fall to the copy branch unchanged.
      if (c >= '\u06F0' && c <= '\u06F9') {
        // The offset from U+06F0 is the digit's value, and adding '0' gives the ASCII digit.
        // Example: '۷' is U+06F7, 0x06F7 minus 0x06F0 is 7, and 7 plus '0' (48) is 55, which is
        // '7'.
        sb.append((char)(c - 0x06F0 + '0'));
      } else {
        // Letters, punctuation and the zero-width non-joiner inside Persian words are kept as they
        // are, so only numerals change.
        sb.append(c);
      }
    }
    // Returns the converted copy. When the input holds no Persian digit, the content is identical
    // to the input.
    return sb.toString();
  }

  /**
   * Called only from t, which guarantees s is non-null and holds at least one Arabic-block
   * character. Because none of those characters counts as whitespace, the trimmed core is never
   * empty. The result is built from three stages that hand their output forward: the exact map,
   * then the patterns, then the token list.
   */
  private static String translate(String s) {
    // Only the trimmed core is translated; the outer whitespace is kept as is.
    int from = 0, toEnd = s.length();
    while (from < toEnd && Character.isWhitespace(s.charAt(from))) from++;
    while (toEnd > from && Character.isWhitespace(s.charAt(toEnd - 1))) toEnd--;
    // Example: for "  سلام!\n", from becomes 2 and toEnd stops before the newline, so core is
    // "سلام!". The exact map gives "Hello!", and the return line rebuilds "  Hello!\n".
    String core = s.substring(from, toEnd);
    // A null from get means the core is not a key. No value in the table is null, so a miss cannot
    // be confused with a stored entry.
    String result = exactStrings.get(core);
    // An exact hit skips both the patterns and the token pass; only the final num call touches its
    // value.
    if (result == null) {
      // The digit-normalised copy is used only for pattern matching. On a miss, core keeps its
      // original digits, and those are converted only by the num call in the return line. Example:
      // "۳ گنج" is not an exact key; its normalised form "3 گنج" first matches "^(\d+) گنج$" and
      // becomes "3 gems".
      String normalized = num(core);
      // Linear scan over every pattern in list order; a string that matches none still costs one
      // attempt per pattern.
      for (int p = 0; p < regexPatterns.length; p++) {
        // A fresh matcher per pattern; Pattern objects are shared by all calls, and each call gets
        // its own Matcher.
        Matcher m = regexPatterns[p].matcher(normalized);
        // Uses find rather than matches, so a pattern without ^ can hit in the middle of a longer
        // string. When that happens, the text before the match survives unchanged into the result.
        if (m.find()) {
          // replaceAll resets the matcher and rewrites every match with the template; an anchored
          // pattern has at most one match, so the whole string is rewritten. Captured groups keep
          // their text verbatim, which may still be Persian, such as a player name.
          result = m.replaceAll(regexReplacements[p]);
          // Only the first matching pattern is applied; later patterns are never tried against the
          // rewritten text.
          break;
        }
      }
      // With no pattern match, core keeps the original trimmed text with its original digits, so
      // the token pass runs on untouched input.
      if (result != null) core = result;
      // Runs on either outcome: rewritten pattern output or unmatched text. String.replace is
      // literal and matches substrings, so a token is also replaced inside a longer word. The
      // longer computer labels precede the bare word: "ربات متوسط برد!" becomes "ربات متوسط wins!"
      // through the patterns, then "Computer Medium wins!" here. With the bare word first, it
      // would become "Computer متوسط wins!".
      for (String[] pair : tokenPairs) core = core.replace(pair[0], pair[1]);
      // result is never null past this point. Text that matched nothing and contains no token
      // comes back as it was, apart from the digit conversion that follows.
      result = core;
    }
    // Reattaches the exact leading and trailing whitespace around the translated core. num is
    // applied to result, so digits from exact values, captured groups or untranslated text all end
    // up in ASCII. Example: "  ۳ گنج " becomes "  3 gems ".
    return s.substring(0, from) + num(result) + s.substring(toEnd);
  }

  /**
   * Entry point for text shown in English mode. When it skips translation, it returns the argument
   * itself, not a copy, and null comes back as null. In English mode, strings with no Arabic-block
   * character, such as text that is already English, also pass through without any lookup.
   */
  static String t(String s) {
    // Outside English mode the text comes back unchanged, including its Persian digits, because
    // num() runs only inside translate. The null check must come before containsPersian,
    // which would otherwise fail on null.
    if (!en || s == null || !containsPersian(s)) return s;
    // Reached only with a non-null string that contains at least one Arabic-block character;
    // translate builds and returns a new string even when no stage changes anything.
    return translate(s);
  }
}
