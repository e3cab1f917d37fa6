-- Central data of the sync stand-in (SyncServer): one working set for a canteen of company 1.
-- Dates are relative to the day the stand-in starts.

-- the user, its application, terminal (with the ML user of the sign-in stand-in), commessa and open period
INSERT INTO TCRP_APPLICAZIONI VALUES (1, 10, 'com.brinodex.moby', '2.5.5');
INSERT INTO TCRP_TERMINALI VALUES (1, 5, 'TIM', NULL, 'ML_TERM5', 0);
INSERT INTO TCRP_UTENTI_APPLICAZIONI VALUES (1, 'mario', 'mensa1', 7, 10, 5);
INSERT INTO TCRP_COMMESSE VALUES (1, 7, 'Refezione Comune di Valverde', 3);
INSERT INTO TCRP_COMMESSE_PERIODI VALUES (1, 7, 1, 'Anno scolastico',
    DATEADD(DAY, -200, CURRENT_DATE), DATEADD(DAY, 200, CURRENT_DATE), 'S');

-- structure 3: one institute, three schools, their classes (3A has no pupils, so Fermi shows none)
INSERT INTO TCRP_COMMESSE_STRUTTURE VALUES (1, 7, 3, 100);
INSERT INTO TCRP_STRUTTURE_DETTAGLIO VALUES
    (1, 3, 100, 1, 0, 'IST100'),
    (1, 3, 110, 2, 100, 'SCU110'), (1, 3, 120, 2, 100, 'SCU120'), (1, 3, 130, 2, 100, 'SCU130'),
    (1, 3, 111, 3, 110, 'CLA111'), (1, 3, 112, 3, 110, 'CLA112'), (1, 3, 113, 3, 130, 'CLA113'),
    (1, 3, 121, 3, 120, 'CLA121'), (1, 3, 122, 3, 120, 'CLA122');
INSERT INTO TCRM_PARAMETRI_DESC VALUES
    (1, 'TCRP', 'IST100', 'IT', 'Istituto Comprensivo Valverde'),
    (1, 'TCRP', 'SCU110', 'IT', 'Primaria Garibaldi'),
    (1, 'TCRP', 'SCU120', 'IT', 'Infanzia Rodari'),
    (1, 'TCRP', 'SCU130', 'IT', 'Secondaria Fermi'),
    (1, 'TCRP', 'CLA111', 'IT', '1A'), (1, 'TCRP', 'CLA112', 'IT', '2A'), (1, 'TCRP', 'CLA113', 'IT', '3A'),
    (1, 'TCRP', 'CLA121', 'IT', 'Sezione Rossa'), (1, 'TCRP', 'CLA122', 'IT', 'Sezione Blu');
INSERT INTO TCRP_UTENTI_SCUOLE VALUES
    (1, 'mario', 7, 1, 100, 1), (1, 'mario', 7, 2, 110, 1), (1, 'mario', 7, 2, 120, 1), (1, 'mario', 7, 2, 130, 1),
    (1, 'mario', 7, 3, 111, 1), (1, 'mario', 7, 3, 112, 1), (1, 'mario', 7, 3, 113, 1),
    (1, 'mario', 7, 3, 121, 1), (1, 'mario', 7, 3, 122, 1);

-- pupils and staff; the card number is the ID; two RICCI ALICE in different classes
INSERT INTO TCRP_UTENZE_RUBRICA VALUES
    (1, 1001, 'ALUNNO', 'BIANCHI', 'LUCA', DATE '2018-03-05', 500001, 'NO'),
    (1, 1002, 'ALUNNO', 'ROSSI', 'GIULIA', DATE '2018-07-21', 500002, 'BI'),
    (1, 1003, 'ALUNNO', 'VERDI', 'MARCO', DATE '2018-11-02', 500003, 'PS'),
    (1, 1004, 'INSEGNANTE', 'FERRARI', 'ANNA', DATE '1980-04-12', 500004, 'NO'),
    (1, 1005, 'ALUNNO', 'COLOMBO', 'SARA', DATE '2017-01-15', 500005, 'NO'),
    (1, 1006, 'ALUNNO', 'ROSSI', 'PAOLO', DATE '2017-05-30', 500006, 'NO'),
    (1, 1007, 'INSEGNANTE', 'ESPOSITO', 'LUIGI', DATE '1975-09-09', 500007, 'NO'),
    (1, 1008, 'ALUNNO', 'GALLI', 'EMMA', DATE '2021-02-02', 500008, 'NO'),
    (1, 1009, 'INSEGNANTE', 'MARINI', 'ROSA', DATE '1985-10-10', 500009, 'NO'),
    (1, 1010, 'ALUNNO', 'CONTI', 'LEO', DATE '2020-06-06', 500010, 'NO'),
    (1, 1011, 'ALUNNO', 'RICCI', 'ALICE', DATE '2020-08-08', 500011, 'NO'),
    (1, 1012, 'ALUNNO', 'RICCI', 'ALICE', DATE '2017-04-04', 500012, 'NO');

-- tariffs (83 is the special meal, PASTO 6) and who has them; BIANCHI has three
INSERT INTO TCRP_TARIFFE VALUES
    (1, 7, 81, 'Pranzo alunni', 1, 4.50, 1), (1, 7, 82, 'Pranzo adulti', 2, 6.00, 1),
    (1, 7, 83, 'Pranzo speciale', 1, 5.00, 6), (1, 7, 84, 'Merenda', 1, 1.20, 3);
INSERT INTO TCRP_UTENZE_TARIFFE
    SELECT 1, U, 1, T, 3, 3, C, DATEADD(DAY, -200, CURRENT_DATE), DATEADD(DAY, 200, CURRENT_DATE)
    FROM (VALUES (1001, 81, 111), (1001, 83, 111), (1001, 84, 111), (1002, 81, 111), (1003, 81, 111),
                 (1004, 82, 111), (1005, 81, 112), (1006, 81, 112), (1007, 82, 112), (1008, 81, 121),
                 (1009, 82, 121), (1010, 81, 122), (1011, 81, 122), (1012, 81, 112)) AS X(U, T, C);

-- balances (ROSSI GIULIA is in debt) and today's plan state of VERDI (2: not to be booked)
INSERT INTO TCRP_UTENZE_SALDI VALUES (1, 1001, 12.50), (1, 1002, -3.20);
INSERT INTO TCRP_UTENZE_PLAN_APP VALUES (1, 7, 1, 81, 1003, 3, 111, MOD(ISO_DAY_OF_WEEK(CURRENT_DATE), 7) - 1, 2);

-- app parameters of application 10
INSERT INTO TCRP_APPLICAZIONI_PARAMETRI VALUES
    (1, 10, 7, 'TARIFFE_MULTIPLE', '0', 'IT'), (1, 10, 7, 'FP_ABILITA_FOTO', '0', 'IT'),
    (1, 10, 7, 'FP_SDCARD', '0', 'IT'), (1, 10, 7, 'FP_CARTELLA', 'FotoPasti', 'IT');
