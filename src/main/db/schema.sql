CREATE TABLE users (
    userIdx INTEGER PRIMARY KEY,
    userToken TEXT,
    userPhone TEXT,
    userPassword TEXT,
    userName TEXT,
    userSign TEXT,
    userAddress TEXT,
    security INTEGER,
    third_userIdx INTEGER,
    third_weixin_openid TEXT,
    weixin TEXT,
    weixinQR TEXT,
    userImages TEXT,
    sendSay TEXT,
    userSex INTEGER,
    marryState INTEGER,
    comefrom TEXT,
    constellationIdx TEXT,
    constellationName TEXT,
    industryIdx TEXT,
    industryName TEXT,
    userBirthday INTEGER,
    showAction INTEGER,
    addFriend INTEGER,
    qrcode TEXT,
    loginDate INTEGER
);
CREATE TABLE news (
    userIdx INTEGER NOT NULL,
    isGroup INTEGER NOT NULL,
    targetIdx INTEGER NOT NULL,
    chatType INTEGER NOT NULL,
    name TEXT,
    fileType INTEGER,
    content TEXT,
    extra TEXT,
    msgDate TEXT,
    pushType INTEGER,
    friendComment TEXT,
    unreadCount INTEGER NOT NULL DEFAULT 0,
    PRIMARY KEY (userIdx, isGroup, targetIdx, chatType)
);
CREATE TABLE messages (
    msgIdx INTEGER NOT NULL,
    userIdx INTEGER NOT NULL,
    senderIdx INTEGER,
    receiverIdx INTEGER,
    isGroup INTEGER NOT NULL,
    chatType INTEGER,
    fileType INTEGER,
    content TEXT,
    extra TEXT,
    msgDate TEXT,
    senderName TEXT,
    friendComment TEXT,
    localPath TEXT,
    played INTEGER NOT NULL DEFAULT 0,
    PRIMARY KEY (userIdx, isGroup, msgIdx)
);
CREATE TABLE top_status (
    userIdx INTEGER NOT NULL,
    isGroup INTEGER NOT NULL,
    targetIdx INTEGER NOT NULL,
    chatType INTEGER NOT NULL,
    topDate INTEGER NOT NULL,
    PRIMARY KEY (userIdx, isGroup, targetIdx, chatType)
);
CREATE TABLE open_users (
    myIdx INTEGER NOT NULL,
    userIdx INTEGER NOT NULL,
    PRIMARY KEY (myIdx, userIdx)
);
CREATE TABLE platform_messages (
    Idx INTEGER NOT NULL,
    userIdx INTEGER NOT NULL,
    fileType INTEGER,
    content TEXT,
    PRIMARY KEY (userIdx, Idx)
);
