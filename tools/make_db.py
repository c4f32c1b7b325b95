# Makes the app's sample database src/main/assets/db/m.sqlite and the audio list
# src/main/assets/audio-mishna.xml. The structure is real (63 massechtot, 525 prakim, 4192
# mishnayot; mishnayot per perek from the npm package @hebcal/learning, BSD-2); every text is
# a short sample that says so. Run from the project root: python3 tools/make_db.py
import hashlib
import os
import sqlite3
import zlib

ROOT = os.path.dirname(os.path.dirname(os.path.abspath(__file__)))
DB = os.path.join(ROOT, "src/main/assets/db/m.sqlite")
XML = os.path.join(ROOT, "src/main/assets/audio-mishna.xml")

# (English name, Hebrew name, number of massechtot) per seder, in order
SEDARIM = [("Zeraim", "זרעים", 11), ("Moed", "מועד", 12), ("Nashim", "נשים", 7),
           ("Nezikin", "נזיקין", 10), ("Kodashim", "קדשים", 11), ("Taharot", "טהרות", 12)]

# (English name, Hebrew name, mishnayot in each perek) per massechet, in order
MASSECHTOT = [
    ("Berakhot", "ברכות", [5, 8, 6, 7, 5, 8, 5, 8, 5]),
    ("Peah", "פאה", [6, 8, 8, 11, 8, 11, 8, 9]),
    ("Demai", "דמאי", [4, 5, 6, 7, 11, 12, 8]),
    ("Kilayim", "כלאים", [9, 11, 7, 9, 8, 9, 8, 6, 10]),
    ("Sheviit", "שביעית", [8, 10, 10, 10, 9, 6, 7, 11, 9, 9]),
    ("Terumot", "תרומות", [10, 6, 9, 13, 9, 6, 7, 12, 7, 12, 10]),
    ("Maasrot", "מעשרות", [8, 8, 10, 6, 8]),
    ("Maaser Sheni", "מעשר שני", [7, 10, 13, 12, 15]),
    ("Challah", "חלה", [9, 8, 10, 11]),
    ("Orlah", "ערלה", [9, 17, 9]),
    ("Bikkurim", "ביכורים", [11, 11, 12, 5]),
    ("Shabbat", "שבת", [11, 7, 6, 2, 4, 10, 4, 7, 7, 6, 6, 6, 7, 4, 3, 8, 8, 3, 6, 5, 3, 6, 5, 5]),
    ("Eruvin", "עירובין", [10, 6, 9, 11, 9, 10, 11, 11, 4, 15]),
    ("Pesachim", "פסחים", [7, 8, 8, 9, 10, 6, 13, 8, 11, 9]),
    ("Shekalim", "שקלים", [7, 5, 4, 9, 6, 6, 7, 8]),
    ("Yoma", "יומא", [8, 7, 11, 6, 7, 8, 5, 9]),
    ("Sukkah", "סוכה", [11, 9, 15, 10, 8]),
    ("Beitzah", "ביצה", [10, 10, 8, 7, 7]),
    ("Rosh Hashanah", "ראש השנה", [9, 9, 8, 9]),
    ("Taanit", "תענית", [7, 10, 9, 8]),
    ("Megillah", "מגילה", [11, 6, 6, 10]),
    ("Moed Katan", "מועד קטן", [10, 5, 9]),
    ("Chagigah", "חגיגה", [8, 7, 8]),
    ("Yevamot", "יבמות", [4, 10, 10, 13, 6, 6, 6, 6, 6, 9, 7, 6, 13, 9, 10, 7]),
    ("Ketubot", "כתובות", [10, 10, 9, 12, 9, 7, 10, 8, 9, 6, 6, 4, 11]),
    ("Nedarim", "נדרים", [4, 5, 11, 8, 6, 10, 9, 7, 10, 8, 12]),
    ("Nazir", "נזיר", [7, 10, 7, 7, 7, 11, 4, 2, 5]),
    ("Sotah", "סוטה", [9, 6, 8, 5, 5, 4, 8, 7, 15]),
    ("Gittin", "גיטין", [6, 7, 8, 9, 9, 7, 9, 10, 10]),
    ("Kiddushin", "קידושין", [10, 10, 13, 14]),
    ("Bava Kamma", "בבא קמא", [4, 6, 11, 9, 7, 6, 7, 7, 12, 10]),
    ("Bava Metzia", "בבא מציעא", [8, 11, 12, 12, 11, 8, 11, 9, 13, 6]),
    ("Bava Batra", "בבא בתרא", [6, 14, 8, 9, 11, 8, 4, 8, 10, 8]),
    ("Sanhedrin", "סנהדרין", [6, 5, 8, 5, 5, 6, 11, 7, 6, 6, 6]),
    ("Makkot", "מכות", [10, 8, 16]),
    ("Shevuot", "שבועות", [7, 5, 11, 13, 5, 7, 8, 6]),
    ("Eduyot", "עדיות", [14, 10, 12, 12, 7, 3, 9, 7]),
    ("Avodah Zarah", "עבודה זרה", [9, 7, 10, 12, 12]),
    ("Avot", "אבות", [18, 16, 18, 22, 23, 11]),
    ("Horayot", "הוריות", [5, 7, 8]),
    ("Zevachim", "זבחים", [4, 5, 6, 6, 8, 7, 6, 12, 7, 8, 8, 6, 8, 10]),
    ("Menachot", "מנחות", [4, 5, 7, 5, 9, 7, 6, 7, 9, 9, 9, 5, 11]),
    ("Chullin", "חולין", [7, 10, 7, 7, 5, 7, 6, 6, 8, 4, 2, 5]),
    ("Bekhorot", "בכורות", [7, 9, 4, 10, 6, 12, 7, 10, 8]),
    ("Arakhin", "ערכין", [4, 6, 5, 4, 6, 5, 5, 7, 8]),
    ("Temurah", "תמורה", [6, 3, 5, 4, 6, 5, 6]),
    ("Keritot", "כריתות", [7, 6, 10, 3, 8, 9]),
    ("Meilah", "מעילה", [4, 9, 8, 6, 5, 6]),
    ("Tamid", "תמיד", [4, 5, 9, 3, 6, 3, 4]),
    ("Middot", "מדות", [9, 6, 8, 7, 4]),
    ("Kinnim", "קנים", [4, 5, 6]),
    ("Kelim", "כלים", [9, 8, 8, 4, 11, 4, 6, 11, 8, 8, 9, 8, 8, 8, 6, 8, 17, 9, 10, 7, 3, 10, 5,
                       17, 9, 9, 12, 10, 8, 4]),
    ("Oholot", "אהלות", [8, 7, 7, 3, 7, 7, 6, 6, 16, 7, 9, 8, 6, 7, 10, 5, 5, 10]),
    ("Negaim", "נגעים", [6, 5, 8, 11, 5, 8, 5, 10, 3, 10, 12, 7, 12, 13]),
    ("Parah", "פרה", [4, 5, 11, 4, 9, 5, 12, 11, 9, 6, 9, 11]),
    ("Tahorot", "טהרות", [9, 8, 8, 13, 9, 10, 9, 9, 9, 8]),
    ("Mikvaot", "מקואות", [8, 10, 4, 5, 6, 11, 7, 5, 7, 8]),
    ("Niddah", "נדה", [7, 7, 7, 7, 9, 14, 5, 4, 11, 8]),
    ("Makhshirin", "מכשירין", [6, 11, 8, 10, 11, 8]),
    ("Zavim", "זבים", [6, 4, 3, 7, 12]),
    ("Tevul Yom", "טבול יום", [5, 8, 6, 7]),
    ("Yadayim", "ידים", [5, 4, 5, 8]),
    ("Oktzin", "עוקצים", [6, 10, 12]),
]

# One opening word per Hebrew letter; a perek's first mishna opens with the word of the letter
# that the perek's place in the rotation gives, so every letter has prakim.
OPENERS = ["אדם", "בית", "גן", "דבר", "הר", "ורד", "זמן", "חכם", "טל", "יום", "כלי",
           "לחם", "מים", "נר", "ספר", "עץ", "פרי", "צדקה", "קול", "רוח", "שמש", "תורה"]
# Each mishna holds one word of each list; a pair of them comes together once in 400 mishnayot,
# so a two-word search finds a small set.
WORDS_A = ["אור", "שלום", "ברכה", "שדה", "עיר", "דרך", "כרם", "שמן", "יין", "חטה",
           "זית", "תאנה", "אבן", "מלח", "דבש", "חלב", "שער", "גשם", "ענן", "כוכב"]
WORDS_B = ["נהר", "ים", "חול", "שושן", "תמר", "רמון", "ענב", "עדר", "צאן", "בקר",
           "שור", "חמור", "גמל", "יונה", "נשר", "ארי", "זאב", "דוב", "צבי", "אילן"]
# The closing mishnayot of the leilui nishmat pages open with the letters of the word neshama.
CLOSING = {3928: "נר", 3929: "שמש", 3930: "מים", 3931: "הר"}
EMPTY_HAKDAMA = "empty_hakdama"  # the text of the string resource empty_hakdama
NO_HAKDAMA = {5, 20, 40}


def z(text):
    return zlib.compress(text.encode("utf-8"))


def main():
    total = sum(len(c) for _, _, c in MASSECHTOT)
    assert len(MASSECHTOT) == 63 and sum(n for _, _, n in SEDARIM) == 63 and total == 525
    if os.path.exists(DB):
        os.remove(DB)
    os.makedirs(os.path.dirname(DB), exist_ok=True)
    db = sqlite3.connect(DB)
    db.executescript("""
        CREATE TABLE seder (id INTEGER PRIMARY KEY, en_name TEXT, he_name TEXT, seder_id INTEGER);
        CREATE TABLE massechet (id INTEGER PRIMARY KEY, en_name TEXT, he_name TEXT,
            seder_id INTEGER, duration INTEGER, hakdama_txt BLOB);
        CREATE TABLE perek (id INTEGER PRIMARY KEY, massechet_id INTEGER, perek_num INTEGER,
            from_mishna INTEGER, to_mishna INTEGER, duration INTEGER);
        CREATE TABLE m (id INTEGER PRIMARY KEY, massechet_id INTEGER, perek INTEGER,
            mishna_num INTEGER, mishna_txt BLOB, mishna_sdura BLOB, bartenura_txt BLOB,
            kehati_txt BLOB, english_txt BLOB, duration INTEGER, letter TEXT);
        CREATE TABLE wordsearch (word TEXT, cnt TEXT);
        CREATE TABLE keys (word TEXT, val BLOB);
    """)
    seder_of = []
    for sid, (en, he, n) in enumerate(SEDARIM, 1):
        db.execute("INSERT INTO seder VALUES (?,?,?,?)", (sid, en, he, sid))
        seder_of += [sid] * n

    words = {}       # word -> ids of the mishnayot whose mishna_txt holds it
    first_ids = {}   # letter -> ids of perek-first mishnayot opening with it
    mid = 0
    pid = 0
    for mas_id, (en, he, counts) in enumerate(MASSECHTOT, 1):
        hakdama = EMPTY_HAKDAMA if mas_id in NO_HAKDAMA else \
            "הקדמה למסכת %s: טקסט לדוגמה בלבד." % he
        db.execute("INSERT INTO massechet VALUES (?,?,?,?,?,?)",
                   (mas_id, en, he, seder_of[mas_id - 1], (60 + mas_id * 7 % 120) * 1000, z(hakdama)))
        for perek, count in enumerate(counts, 1):
            pid += 1
            perek_duration = 0
            for num in range(1, count + 1):
                mid += 1
                if num == 1:
                    opener = OPENERS[(pid - 1) % 22]
                else:
                    opener = CLOSING.get(mid, OPENERS[mid * 5 % 22])
                w1, w2 = WORDS_A[mid % 20], WORDS_B[mid // 20 % 20]
                place = "מסכת %s פרק %d משנה %d" % (he, perek, num)
                txt = "%s %s %s - משנה לדוגמה, %s." % (opener, w1, w2, place)
                sdura = "%s: %s ו%s (משנה סדורה לדוגמה, %s)" % (opener, w1, w2, place)
                bartenura = "פירוש ברטנורא לדוגמה על %s." % place
                kehati = "ביאור לדוגמה (הפירוש השני) על %s." % place
                english = "Sample text of %s, chapter %d, mishna %d; not the real mishna." % (
                    en, perek, num)
                duration = (30 + mid * 37 % 90) * 1000  # milliseconds, as the player reads it
                perek_duration += duration
                db.execute("INSERT INTO m VALUES (?,?,?,?,?,?,?,?,?,?,?)",
                           (mid, mas_id, perek, num, z(txt), z(sdura), z(bartenura),
                            z(kehati), z(english), duration, opener[0]))
                if num == 1:
                    first_ids.setdefault(opener[0], []).append(mid)
                for w in "".join(c if "\u05d0" <= c <= "\u05ea" else " " for c in txt).split():
                    ids = words.setdefault(w, [])
                    if not ids or ids[-1] != mid:
                        ids.append(mid)
            db.execute("INSERT INTO perek VALUES (?,?,?,?,?,?)",
                       (pid, mas_id, perek, mid - count + 1, mid, perek_duration))
    assert mid == 4192 and pid == 525

    db.executemany("INSERT INTO wordsearch VALUES (?,?)",
                   [(w, ",".join(map(str, ids))) for w, ids in sorted(words.items())])
    # Fixed sample key and IV (16 bytes each), derived from fixed strings so the output repeats
    db.execute("INSERT INTO keys VALUES (?, ?)",
               ("AES_KEY_128", hashlib.sha256(b"sample key").digest()[:16]))
    db.execute("INSERT INTO keys VALUES (?, ?)",
               ("AES_IV", hashlib.sha256(b"sample iv").digest()[:16]))
    db.commit()
    db.execute("VACUUM")
    db.close()

    # Audio list: for each letter, every eighth perek-first mishna opening with it (neshama="n"),
    # and the closing mishnayot (neshama="y").
    lines = ['<?xml version="1.0" encoding="UTF-8"?>',
             "<!-- Sample data made by tools/make_db.py: mishnayot taken to have audio. -->",
             "<doc>"]
    for letter in sorted(first_ids):
        for i in first_ids[letter][::8]:
            lines.append('    <item letter="%s" neshama="n" db_id="%d"/>' % (letter, i))
    for i in sorted(CLOSING):
        lines.append('    <item letter="%s" neshama="y" db_id="%d"/>' % (CLOSING[i][0], i))
    lines.append("</doc>")
    with open(XML, "w", encoding="utf-8") as f:
        f.write("\n".join(lines) + "\n")


if __name__ == "__main__":
    main()
