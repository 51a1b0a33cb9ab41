Month,Visits
Jan,300
Feb,340
Mar,410
