[playlist]
NumberOfEntries=2
File1=http://localhost:8089/icy/play/stream.mp3
Title1=Bay FM
File2=http://localhost:8089/icy/play/backup.mp3
Title2=Bay FM backup
Version=2
