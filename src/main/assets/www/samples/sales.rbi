Region,Sales
North,120
South,95
